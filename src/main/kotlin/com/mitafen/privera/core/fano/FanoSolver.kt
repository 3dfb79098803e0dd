/*
 * Solves three kinds of Fano prefix-code exercises and turns each into a step-by-step layout:
 * picking the shortest codes for extra letters, finding the least encoded length of a word, and
 * counting and listing the ways a 0/1 chain splits into given codes. solve picks the mode. Each
 * mode parses and checks its fields, then appends captions and numbered blocks side by side, so
 * block step n goes with caption n. Finally done wraps them with the answer lines. Any invalid
 * input is thrown as FanoReject from deep inside parsing and becomes the returned result at the
 * single catch in solve, so a half-built layout is never returned.
 */
package com.mitafen.privera.core.fano

/**
 * Три режима кодов Фано.
 *
 * Вход — пары «буква — код» и, по режиму, число новых букв, их предельная
 * длина, слово с частотами или цепочка цифр.
 * Выход — [FanoLayout]: карта дерева, таблицы, операции по шагам и ответ.
 */
object FanoSolver {

    /** Границы режимов. */
    private const val MAX_NEW = 30           // новых букв
    private const val MAX_WORD_LETTERS = 10  // новых букв в слове — дальше перебор слишком долгий
    private const val MAX_CHAIN = 200        // длина цепочки, знаков
    private const val MAX_CHAINS = 5         // цепочек за раз
    private const val EXAMPLES = 5           // примеров расшифровки

    /** Буква и число её повторов: «А15», «Б: 10», «В — 8». */
    private val FREQUENCY = Regex("([А-ЯЁа-яёA-Za-z])[\\s:=—–\\-]*(\\d+)")

    /**
     * Every input problem raised below is a FanoReject carrying its ready-made result, so catching
     * it here is the only error path; a mode either finishes its whole layout or returns just that
     * problem.
     */
    fun solve(mode: FanoMode, input: FanoInput): FanoResult = try {
        when (mode) {
            FanoMode.NEW -> newCodes(input)
            FanoMode.WORD -> word(input)
            FanoMode.DECODE -> decode(input)
        }
    } catch (r: FanoReject) {
        r.problem
    }

    // ---------------- Режим 1: новые коды ----------------

    private fun newCodes(input: FanoInput): FanoResult {
        // Known codes may be absent in this mode: with none, the whole tree is free and new
        // letters start from the root's branches.
        val given = FanoCode.parse(input.codes, allowEmpty = true)
        requireFano(given)

        val maxLen = optionalInt(input.maxLength, 1, 12, FanoField.MAX_LENGTH, "Наибольшая длина")
        val k = optionalInt(input.count, 1, MAX_NEW, FanoField.COUNT, "Число новых букв")
        // At least one of the two numbers is needed. Count alone asks for the shortest codes, max
        // length alone asks only for capacity, and both ask whether count codes fit and which they
        // are.
        if (k == null && maxLen == null) {
            throw FanoReject(
                "Впишите, сколько букв ещё закодировать.",
                FanoField.COUNT, incomplete = true,
            )
        }
        // A known code longer than the limit makes the limit impossible from the start, so it is
        // rejected before any step is drawn.
        if (maxLen != null) {
            val poor = given.firstOrNull { it.code.length > maxLen }
            if (poor != null) {
                throw FanoReject(
                    "Код ${poor.letter} `${poor.code}` уже длиннее $maxLen.",
                    FanoField.MAX_LENGTH,
                )
            }
        }

        val blocks = mutableListOf<FanoBlock>()
        val captions = mutableListOf<String>()
        val answer = mutableListOf<String>()
        val givenLeaves = given.map { TreeLeaf(it.code, TreeLeaf.Kind.GIVEN, it.letter) }

        // Условие Фано и свободные ветви дерева.
        captions += "Условие Фано: ни одно кодовое слово не является началом другого."
        blocks += FanoBlock.Lines(
            listOf("Ни один код не является началом другого — условие Фано выполнено."),
            step = 1,
        )

        // All free branches are drawn in the tree, including ones longer than the limit; only the
        // filtered list is used for capacity and splitting.
        val allFree = FanoCode.freeBranches(given.map { it.code })
        // При заданной наибольшей длине годятся лишь ветви не длиннее её.
        val free = if (maxLen == null) allFree else allFree.filter { it.length <= maxLen }
        captions += "Свободные ветви дерева — готовые коды для новых букв."
        blocks += FanoBlock.Lines(buildList {
            if (allFree.isEmpty()) {
                add("Свободных ветвей нет: дерево заполнено.")
            } else {
                add("Свободные ветви: " + allFree.joinToString(", ") { "`$it`" } + ".")
                if (maxLen != null && free.size < allFree.size) {
                    val cut = allFree - free.toSet()
                    add("Длиннее $maxLen: ${cut.joinToString(", ") { "`$it`" }} — не годятся.")
                }
            }
        }, step = 2)
        blocks += FanoBlock.Tree(
            leaves = givenLeaves + allFree.map { TreeLeaf(it, TreeLeaf.Kind.FREE) },
            step = 2,
        )

        // Сколько ещё букв поместится при заданной наибольшей длине.
        var capacity: Int? = null
        // Step numbers after 2 depend on whether the capacity step is shown: with a max length the
        // split uses step 4, otherwise 3, keeping each block aligned with its caption.
        var captionStep = 3
        if (maxLen != null) {
            // Every kept branch is no longer than maxLen, so the shift is never negative. Example
            // with maxLen 4: branch `01` holds 1 shl 2 = 4 codes, `110` holds 2, for a capacity of
            // 6.
            val parts = free.map { 1 shl (maxLen - it.length) }
            capacity = parts.sum()
            captions += "Ветвь длины d вмещает 2 в степени L − d кодов длины L — больше из неё не получить."
            blocks += FanoBlock.Lines(
                free.zip(parts).map { (c, n) -> "`$c` вмещает $n ${codesWord(n)} длины $maxLen" } +
                    listOf(if (free.isEmpty()) "мест нет" else "всего: ${FanoCode.sumText(parts)}"),
                step = captionStep++,
            )
            answer += "Ещё поместится букв: $capacity"
        }

        // Разбивка: каждую следующую букву кодируем как можно короче.
        if (k != null) {
            // Taken as a copy of the current step so the failure block and the split block share
            // the same number, with the summary one step later.
            val captured = captionStep
            // Without a max length any non-empty free list can be split as deeply as needed, so
            // running out of room is only possible with no free branch or with k above the
            // computed capacity. This check also guarantees split never runs out of branches.
            if (free.isEmpty() || (capacity != null && k > capacity)) {
                captions += "Новым буквам не хватает места в дереве."
                blocks += FanoBlock.Lines(
                    listOf("$k ${lettersWord(k)} не поместятся: места только для ${capacity ?: 0}."),
                    step = captured,
                )
                answer += "$k ${lettersWord(k)} закодировать нельзя"
            } else {
                // split returns codes ordered by length, then value. Letters are handed out in
                // that order, so the shortest code goes to the first letter picked.
                val (newCodes, lines) = split(free, k, maxLen)
                captions += if (k == 1) {
                    "Код для одной буквы — самая короткая свободная ветвь."
                } else {
                    "Каждую следующую букву ставим туда, где сумма вырастет меньше: " +
                        "в свободную ветвь длины D — на D, делением самого короткого кода " +
                        "длины d на два длины d + 1 — на d + 2."
                }
                blocks += FanoBlock.Lines(lines, step = captured)

                // Each letter is added to the set straight after it is chosen, so the next
                // nextLetter call sees it together with the known letters.
                val occupied = given.map { it.letter }.toMutableSet()
                val codewords = newCodes.map { code ->
                    val letter = FanoCode.nextLetter(occupied)
                    occupied += letter
                    Codeword(letter, code)
                }
                val lengths = newCodes.map { it.length }
                val givenSum = given.sumOf { it.code.length }
                val newSum = lengths.sum()

                captions += "Итог: коды новых букв и сумма их длин."
                blocks += FanoBlock.Lines(
                    buildList {
                        add("Новые коды: " + codewords.joinToString(", ") { "${it.letter} `${it.code}`" } + ".")
                        if (k > 1) add("Сумма их длин: ${FanoCode.sumText(lengths)}.")
                        if (given.isNotEmpty()) {
                            add("Вместе с известными: $givenSum + $newSum = ${givenSum + newSum}.")
                        }
                    },
                    step = captured + 1,
                )

                // Дерево с новыми кодами; занятые ими свободные ветви не рисуем.
                val stillFree = allFree.filter { f -> newCodes.none { it.startsWith(f) || f.startsWith(it) } }
                // Free branches that a new code lies inside, or that lie inside a new code, were
                // filtered out just above, so the final tree shows no overlapping leaves.
                blocks += FanoBlock.Tree(
                    leaves = givenLeaves +
                        codewords.map { TreeLeaf(it.code, TreeLeaf.Kind.NEW, it.letter) } +
                        stillFree.map { TreeLeaf(it, TreeLeaf.Kind.FREE) },
                    step = captured + 1,
                )

                // For a single letter only the shortest code matters, so the answer reports the
                // code and its length instead of a sum.
                if (k == 1) {
                    answer += "Кратчайший код: `${newCodes[0]}`"
                    answer += "Его длина: ${newCodes[0].length}"
                } else {
                    answer += "Сумма длин новых кодов: $newSum"
                    if (given.isNotEmpty()) answer += "Вместе с известными: ${givenSum + newSum}"
                    answer += "Самый короткий новый код: длина ${lengths.min()}"
                }
            }
        }

        return done(blocks, captions, answer)
    }

    /**
     * Выбрать [k] кодов в свободных ветвях [free] с наименьшей суммой длин.
     *
     * На каждом шаге либо берём следующую свободную ветвь (по длине, затем по
     * значению), либо, если это дешевле, делим самый короткий выбранный код,
     * который короче [limit], на два кода на единицу длиннее.
     * Возвращает коды и строки операций.
     */
    internal fun split(free: List<String>, k: Int, limit: Int? = null): Pair<List<String>, List<String>> {
        val lines = mutableListOf<String>()
        // Sorted so that the head of the queue is always the cheapest free branch: shortest first,
        // and among equals the smallest value.
        val queue = free.sortedWith(FanoCode.BY_LENGTH_VALUE).toMutableList()
        val covered = mutableListOf<String>()
        var cost = 0

        // Needs a non-empty free list. For one letter no splitting can beat taking the shortest
        // branch, so the tie list is only there to explain the choice.
        if (k == 1) {
            val shortest = queue[0]
            val tie = queue.filter { it.length == shortest.length }
            val tieText = if (tie.size == 1) "Самая короткая свободная ветвь — `$shortest`."
            else "Самые короткие свободные ветви: " + tie.joinToString(", ") { "`$it`" } +
                "; наименьшее числовое значение — у `$shortest`."
            lines += tieText
            return listOf(shortest) to lines
        }

        // Greedy cost step. A free branch of length D adds D to the sum. Splitting a code of
        // length d removes d and adds two codes of d + 1, a net rise of d + 2. Ties go to the free
        // branch.
        while (covered.size < k) {
            val short = queue.firstOrNull()
            // With a limit, only codes shorter than it may be split, so both halves stay within
            // the limit; without one, any taken code qualifies.
            val splittable = covered.filter { limit == null || it.length < limit }
            val d = splittable.minOfOrNull { it.length }
            val second = d?.plus(2)
            // Example with free branch `0` and k = 3. Take `0` (sum 1). The queue is then empty,
            // so split `0` into `00`, `01` (1 + 3 = 4). Then split the larger of the length-2
            // codes, `01`, into `010`, `011` (4 + 4 = 8). The result is `00`, `010`, `011`, whose
            // lengths sum to 8.
            if (short != null && (second == null || short.length <= second)) {
                queue.removeAt(0)
                covered += short
                lines += "Берём ветвь `$short`: сумма ${step(cost, short.length)}"
                cost += short.length
            } else {
                // Делим самый короткий из делимых кодов, среди равных — наибольший по значению.
                val target = splittable.filter { it.length == d }.max()
                // The split code is replaced by its two children, so the number of covered codes
                // grows by exactly one per split, as with a taken branch; the loop therefore runs
                // k times. `second` is non-null here because this branch is reached only when
                // splittable codes exist.
                covered.remove(target)
                covered += target + "0"
                covered += target + "1"
                lines += "Делим `$target`: `${target}0` и `${target}1`, сумма ${step(cost, second!!)}"
                cost += second
            }
        }
        // Codes come back in length-then-value order, regardless of whether they were taken or
        // produced by splitting.
        return covered.sortedWith(FanoCode.BY_LENGTH_VALUE) to lines
    }

    /** «189» или «185 + 3 = 188» — один шаг сложения в строке операций. */
    private fun step(sum: Int, add: Int): String = if (sum == 0) "$add" else "$sum + $add = ${sum + add}"

    // ---------------- Режим 2: оценка слова ----------------

    private fun word(input: FanoInput): FanoResult {
        val given = FanoCode.parse(input.codes)
        requireFano(given)

        // Letters keep the order of first appearance, which sets the row order of both tables and
        // the sum line.
        val letters = letterCounts(input.word)
        val known = given.associate { it.letter to it.code }
        val newLetters = letters.keys.filter { it !in known }

        // The limit protects WordPlan.best, whose search grows quickly with the number of letters
        // it must place.
        if (newLetters.size > MAX_WORD_LETTERS) {
            throw FanoReject(
                "Новых букв больше $MAX_WORD_LETTERS — перебор вариантов слишком долгий.",
                FanoField.WORD,
            )
        }
        val free = FanoCode.freeBranches(given.map { it.code })
        // With no free branch, a letter without a known code cannot be placed at all, so the mode
        // stops before any step is drawn.
        if (newLetters.isNotEmpty() && free.isEmpty()) {
            throw FanoReject(
                "Свободных ветвей нет: новым буквам ${newLetters.joinToString(", ")} кодов не найти.",
                FanoField.CODES,
            )
        }

        val blocks = mutableListOf<FanoBlock>()
        val captions = mutableListOf<String>()
        val givenLeaves = given.map { TreeLeaf(it.code, TreeLeaf.Kind.GIVEN, it.letter) }

        // Частоты букв и условие Фано.
        captions += "Считаем, сколько раз встречается каждая буква: длину её кода умножим на это число."
        blocks += FanoBlock.Table(
            rows = listOf(listOf("Буква", "Раз", "Код")) +
                letters.map { (l, n) -> listOf(l, "$n", known[l]?.let { "`$it`" } ?: "?") },
            step = 1,
        )
        blocks += FanoBlock.Lines(
            listOf("Ни один код не является началом другого — условие Фано выполнено."),
            step = 1,
        )

        // Размещение новых букв в свободных ветвях.
        val newCodes = mutableMapOf<String, String>()
        if (newLetters.isNotEmpty()) {
            captions += "Свободные ветви дерева — места для кодов новых букв."
            blocks += FanoBlock.Lines(listOf(
                "Свободные ветви: ${free.joinToString(", ") { "`$it`" }}; " +
                    "новых букв ${newLetters.size}.",
            ), step = 2)
            blocks += FanoBlock.Tree(
                leaves = givenLeaves + free.map { TreeLeaf(it, TreeLeaf.Kind.FREE) },
                step = 2,
            )

            // Each new letter is passed with its count so the plan can weigh branch choices by
            // frequency. Its groups are shown branch by branch and then merged into newCodes.
            val plan = WordPlan.best(free, newLetters.map { it to letters.getValue(it) })
            captions += "Короткие коды — частым буквам, а какую ветвь делить, решает сравнение вариантов: здесь — самый короткий."
            blocks += FanoBlock.Lines(
                plan.groups.map { (branch, ls) ->
                    "Ветвь `$branch`: " + ls.joinToString(", ") { "${it.first} `${it.second}`" }
                },
                step = 3,
            )
            // Merging every group's letter–code pairs here is what lets the length step below look
            // up a code for every letter of the word.
            plan.groups.forEach { (_, ls) -> ls.forEach { (letter, code) -> newCodes[letter] = code } }
        }

        // Итоговая длина сообщения.
        val all = known + newCodes
        // Example: word «ПАПА» with П `0` and А `10` gives 2 · 1 + 2 · 2 = 6.
        val length = letters.entries.sumOf { (letter, count) -> count * all.getValue(letter).length }
        // The final step number follows the captions already added: 2 when every letter is known,
        // 4 after the free-branch and placement steps.
        val finalStep = captions.size + 1
        captions += "Длина сообщения — сумма «число повторов × длина кода» по всем буквам."
        blocks += FanoBlock.Table(
            rows = listOf(listOf("Буква", "Раз", "Код", "Знаков")) +
                letters.map { (letter, count) ->
                    val code = all.getValue(letter)
                    listOf(letter, "$count", "`$code`", "${count * code.length}")
                },
            step = finalStep,
        )
        blocks += FanoBlock.Lines(
            listOf(
                letters.entries
                    .joinToString(" + ") { (letter, count) -> "$count · ${all.getValue(letter).length}" }
                    .let { if (letters.size == 1) "${letters.values.first()} · ${all.getValue(letters.keys.first()).length} = $length" else "$it = $length" },
            ),
            step = finalStep,
        )

        // Итоговое дерево — если новым буквам назначены коды.
        if (newCodes.isNotEmpty()) {
            // Free branches that now have a new code inside them are left out of the final tree;
            // the rest stay drawn as free.
            val stillFree = free.filter { f -> newCodes.values.none { it.startsWith(f) } }
            blocks += FanoBlock.Tree(
                leaves = givenLeaves +
                    newCodes.map { (letter, code) -> TreeLeaf(code, TreeLeaf.Kind.NEW, letter) } +
                    stillFree.map { TreeLeaf(it, TreeLeaf.Kind.FREE) },
                step = finalStep,
            )
        }

        val answer = mutableListOf("Наименьшая длина сообщения: $length")
        if (newCodes.isNotEmpty()) {
            answer += "Новые коды: " + newCodes.entries.joinToString(", ") { "${it.key} `${it.value}`" }
        }
        return done(blocks, captions, answer)
    }

    /** «А15 Б10» → А×15, Б×10; «ПАПА» → П×2, А×2. */
    private fun letterCounts(text: String): Map<String, Int> {
        if (text.isBlank()) {
            throw FanoReject("Впишите слово или частоты букв: А15 Б10.", FanoField.WORD, incomplete = true)
        }
        val counts = linkedMapOf<String, Int>()
        // Any digit switches to frequency mode, where the whole text must be letter–number pairs.
        // Without digits, every letter is counted as it occurs in the word.
        if (text.any { it.isDigit() }) {
            var pos = 0
            while (pos < text.length) {
                // Spaces, commas, semicolons, newlines and no-break spaces between pairs are
                // skipped; anything else must start a pair right at this position.
                if (text[pos] in " ,;\n\u00A0") { pos++; continue }
                // matchAt anchors the regex at pos, so stray text such as «ПАПА5» fails at the
                // first pair instead of being skipped.
                val match = FREQUENCY.matchAt(text, pos)
                    ?: throw FanoReject(
                        "Частоты пишут так: А15 Б10 В8.",
                        FanoField.WORD,
                    )
                // Letters are uppercased in both modes, so «а» and «А» count as the same letter
                // and match known codes written either way.
                val letter = match.groupValues[1].uppercase()
                val times = match.groupValues[2].toIntOrNull()
                    ?.takeIf { it in 1..10_000 }
                    ?: throw FanoReject(
                        "Число повторов — от 1 до 10 000.",
                        FanoField.WORD,
                    )
                // A repeated letter is rejected rather than summed, so each letter has exactly one
                // count.
                if (letter in counts) {
                    throw FanoReject("Буква $letter указана дважды.", FanoField.WORD)
                }
                counts[letter] = times
                // Continuing right after the match lets the next pair follow with or without a
                // separator, as in «А15Б10».
                pos = match.range.last + 1
            }
        } else {
            // Spaces, hyphens and no-break spaces are ignored inside the word; any other
            // non-letter rejects the input.
            for (c in text) {
                if (c in " -\u00A0") continue
                if (!c.isLetter()) {
                    throw FanoReject(
                        "В слове только буквы: «$c» лишнее.",
                        FanoField.WORD,
                    )
                }
                val letter = c.toString().uppercase()
                counts[letter] = (counts[letter] ?: 0) + 1
            }
        }
        // Reached when the text is not blank but holds only ignored characters, such as a lone
        // hyphen.
        if (counts.isEmpty()) {
            throw FanoReject("Впишите слово или частоты букв.", FanoField.WORD, incomplete = true)
        }
        return counts
    }

    // ---------------- Режим 3: расшифровка цепочки ----------------

    private fun decode(input: FanoInput): FanoResult {
        val given = FanoCode.parse(input.codes)
        val chains = parseChains(input.chain)

        val blocks = mutableListOf<FanoBlock>()
        val captions = mutableListOf<String>()

        // Unlike the other modes, known codes here may break the Fano condition; the two checks
        // only choose how reading is explained.
        val prefix = FanoCode.prefixViolation(given)
        val suffix = FanoCode.suffixViolation(given)
        // True when reading from the end is unambiguous; it only adds a reversed listing for a
        // single chain with one decoding.
        val reverse = prefix !== null && suffix === null

        captions += if (prefix === null) {
            "Условие Фано выполнено — читаем слева направо: на каждом шаге подходит ровно один код."
        } else if (suffix === null) {
            "Условие Фано нарушено, но выполнено обратное — читаем с конца."
        } else {
            "Оба условия нарушены: где подходят два кода, пробуем оба, неверный вариант заводит в тупик."
        }
        val status = when {
            prefix === null -> "Ни один код не является началом другого — условие Фано выполнено."
            suffix === null ->
                "`${prefix.first.code}` (${prefix.first.letter}) — начало `${prefix.second.code}` " +
                    "(${prefix.second.letter}): условие Фано нарушено. Но ни один код не является " +
                    "концом другого — обратное условие выполнено."
            else ->
                "`${prefix.first.code}` (${prefix.first.letter}) — начало `${prefix.second.code}` " +
                    "(${prefix.second.letter}), `${suffix.first.code}` (${suffix.first.letter}) — конец " +
                    "`${suffix.second.code}` (${suffix.second.letter}): оба условия нарушены."
        }
        blocks += FanoBlock.Lines(listOf(status), step = 1)
        blocks += FanoBlock.Tree(
            leaves = given.map { TreeLeaf(it.code, TreeLeaf.Kind.GIVEN, it.letter) },
            step = 1,
        )

        // Step 1 is the condition check, so chain i gets step i + 2, matching the caption added
        // for it below.
        val results = chains.mapIndexed { i, chain ->
            val n = i + 2
            // The count is exact up to LIMIT, while at most EXAMPLES decodings are listed, so the
            // text marks that there are more whenever the count is higher.
            val total = countDecodings(chain, given)
            val examples = decodings(chain, given, EXAMPLES)
            val what = if (chains.size == 1) "Цепочка" else "Цепочка ${i + 1}"

            captions += if (chains.size == 1) "Разбиваем цепочку на коды."
            else "$what: сколько у неё расшифровок."

            val operations = buildList {
                when (total) {
                    0.toLong() -> add("$what `$chain` не расшифровывается: на коды из таблицы она не делится.")
                    1.toLong() -> add(
                        "$what `$chain` читается одним способом: ${word(examples[0])} — " +
                            "${lettersCount(examples[0].size)}.",
                    )
                    else -> {
                        val shown = examples.joinToString(", ") { word(it) }
                        val more = if (total > examples.size) " и другие" else ""
                        add(
                            "$what `$chain` читается по-разному: $shown$more — " +
                                "всего ${variants(total)}.",
                        )
                    }
                }
            }
            blocks += FanoBlock.Lines(operations, step = n)
            // The code-over-letter table is drawn only for a unique decoding; with several, the
            // listed examples stand in.
            if (total == 1.toLong()) {
                val path = examples[0]
                blocks += FanoBlock.Table(
                    rows = listOf(path.map { "`${it.code}`" }, path.map { it.letter }),
                    step = n,
                )
                if (reverse && chains.size == 1) {
                    blocks += FanoBlock.Lines(
                        listOf(
                            "С конца: " +
                                path.reversed().joinToString(", ") { "`${it.code}` — ${it.letter}" } + ".",
                        ),
                        step = n,
                    )
                }
            }
            Triple(chain, total, examples)
        }

        // Итог по всем цепочкам.
        val answer = mutableListOf<String>()
        if (chains.size == 1) {
            val (_, total, examples) = results[0]
            when (total) {
                0.toLong() -> answer += "Цепочка не расшифровывается"
                1.toLong() -> {
                    answer += "Расшифровка: ${word(examples[0])}"
                    answer += "Букв: ${examples[0].size}"
                }
                else -> {
                    answer += "Расшифровок: $total"
                    answer += "Например: " + examples.take(3).joinToString(", ") { word(it) }
                }
            }
        } else {
            // Chain numbers in the answer are 1-based, matching the captions.
            val unique = results.mapIndexedNotNull { i, (_, total, examples) ->
                if (total == 1.toLong()) i to examples else null
            }
            val single = when {
                unique.isEmpty() -> "Ни у одной цепочки расшифровка не единственная"
                unique.size == 1 ->
                    "Одна расшифровка — у цепочки ${unique[0].first + 1}: " +
                        word(unique[0].second[0])
                else ->
                    "Одна расшифровка — у цепочек " + unique.joinToString(", ") { "${it.first + 1}" }
            }
            answer += single
        }
        return done(blocks, captions, answer)
    }

    /** «101001100101011» или «1010;100» → цепочки. */
    private fun parseChains(text: String): List<String> {
        if (text.isBlank()) {
            throw FanoReject("Впишите цепочку из нулей и единиц.", FanoField.CHAIN, incomplete = true)
        }
        // Semicolons, commas and newlines separate chains; spaces inside a chain are removed and
        // empty pieces are dropped.
        val chains = text.split(';', ',', '\n')
            .map { it.filterNot { c -> c == ' ' || c == '\u00A0' } }
            .filter { it.isNotEmpty() }
        if (chains.isEmpty()) {
            throw FanoReject("Впишите цепочку из нулей и единиц.", FanoField.CHAIN, incomplete = true)
        }
        // Checks run in this order, so a bad character is reported even when there are also too
        // many or too long chains.
        chains.firstOrNull { c -> c.any { it != '0' && it != '1' } }?.let {
            throw FanoReject("В цепочке только нули и единицы: «$it».", FanoField.CHAIN)
        }
        if (chains.size > MAX_CHAINS) {
            throw FanoReject("Не больше $MAX_CHAINS цепочек.", FanoField.CHAIN)
        }
        if (chains.any { it.length > MAX_CHAIN }) {
            throw FanoReject("Цепочка длиннее $MAX_CHAIN знаков.", FanoField.CHAIN)
        }
        return chains
    }

    /**
     * Число способов разбить [chain] на кодовые слова [codes]: счёт с конца
     * цепочки, ways[i] — сумма ways[i + длина] по кодам, с которых начинается
     * остаток. Счёт насыщается на [LIMIT].
     */
    internal fun countDecodings(chain: String, codes: List<Codeword>): Long {
        // ways[i] counts the splits of the suffix starting at i, and the empty suffix counts once.
        // Example: chain `010` with codes `0`, `1`, `01`, `10` gives ways[2] = 1, ways[1] = 2,
        // ways[0] = 3.
        val ways = LongArray(chain.length + 1)
        ways[chain.length] = 1
        for (i in chain.length - 1 downTo 0) {
            var sum = 0L
            for (c in codes) {
                // Capping each addition at LIMIT keeps every value at most LIMIT, so the sum
                // cannot overflow Long however long the chain is.
                if (chain.startsWith(c.code, i)) sum = (sum + ways[i + c.code.length]).coerceAtMost(LIMIT)
            }
            ways[i] = sum
        }
        return ways[0]
    }

    /** Не больше [limit] способов разбить [chain], в порядке перебора [codes]. */
    internal fun decodings(chain: String, codes: List<Codeword>, limit: Int): List<List<Codeword>> {
        val result = mutableListOf<List<Codeword>>()
        // viable[i] marks suffixes that can be split completely. The walk enters only positions
        // marked viable, so it never backtracks out of a dead end, and every leaf it reaches is a
        // full decoding.
        val viable = BooleanArray(chain.length + 1)
        viable[chain.length] = true
        for (i in chain.length - 1 downTo 0) {
            viable[i] = codes.any { chain.startsWith(it.code, i) && viable[i + it.code.length] }
        }
        if (!viable[0]) return result
        // Depth-first, trying codes in list order at each position. For chain `010` with codes
        // `0`, `1`, `01`, `10` the order is `0 1 0`, `0 10`, `01 0`. Recursion depth is at most
        // the chain length.
        fun walk(i: Int, acc: MutableList<Codeword>) {
            if (result.size >= limit) return
            if (i == chain.length) { result += acc.toList(); return }
            for (c in codes) {
                // acc is shared along the path: a code is pushed before descending and popped
                // after, and finished paths are copied into result.
                if (chain.startsWith(c.code, i) && viable[i + c.code.length]) {
                    acc += c
                    walk(i + c.code.length, acc)
                    acc.removeAt(acc.lastIndex)
                }
            }
        }
        walk(0, mutableListOf())
        return result
    }

    // ---------------- Общие проверки ----------------

    private fun requireFano(codes: List<Codeword>) {
        // prefixViolation gives a pair of codes where the first begins the second, or null, in
        // which case the check returns quietly.
        val (a, b) = FanoCode.prefixViolation(codes) ?: return
        throw FanoReject(
            "Известные коды уже нарушают условие Фано: `${a.code}` (${a.letter}) — начало `${b.code}` (${b.letter}).",
            FanoField.CODES,
        )
    }

    private fun optionalInt(text: String, min: Int, max: Int, field: FanoField, label: String): Int? {
        if (text.isBlank()) return null
        // Blank means "not given"; anything else must be an integer in range, so «0» for the count
        // is rejected rather than ignored.
        val n = text.trim().toIntOrNull()
        if (n === null || n !in min..max) {
            throw FanoReject("$label — целое число от $min до $max.", field)
        }
        return n
    }

    // ---------------- Сборка результата ----------------

    private fun word(parts: List<Codeword>): String = parts.joinToString("") { it.letter }

    private fun done(
        blocks: List<FanoBlock>,
        captions: List<String>,
        answer: List<String>,
    ) = FanoResult.Done(
        FanoLayout(blocks = blocks, captions = captions, answer = answer),
    )

    /**
     * Russian plural forms: 11–14 take the many form, a last digit of 1 takes one, and 2–4 take
     * few. For example 21 → «код», 12 → «кодов», 3 → «кода».
     */
    private fun plural(n: Long, one: String, few: String, many: String): String {
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            mod100 in 11..14 -> many
            mod10 == 1L -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

    private fun codesWord(n: Int) = plural(n.toLong(), "код", "кода", "кодов")

    private fun lettersWord(n: Int) = plural(n.toLong(), "буква", "буквы", "букв")

    private fun lettersCount(n: Int) = "$n ${lettersWord(n)}"

    /**
     * A count that reached LIMIT may be saturated, so it is shown only as a bound, not as a
     * number.
     */
    private fun variants(n: Long) =
        if (n >= LIMIT) "больше триллиона вариантов"
        else "$n ${plural(n, "вариант", "варианта", "вариантов")}"

    /** Верхняя граница счётчика вариантов: дальше точная цифра не нужна. */
    private const val LIMIT = 1_000_000_000_000L
}
