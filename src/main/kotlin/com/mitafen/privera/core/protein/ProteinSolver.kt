/*
 * Solves three kinds of school problems for a chain of uppercase Cyrillic nucleotide letters:
 * translating a gene, finding the amino acid a tRNA carries, and reading the frame that follows an
 * RNA hairpin. solve validates the input and dispatches by task. Each task method creates a fresh
 * Builder, records explanation steps and blocks through it, and finishes with done; any rejected
 * input returns a Problem instead. Every strand is turned into its 5′→3′ reading with read53
 * before codons are cut, because GeneticCode is consulted only in that direction. Within a
 * Builder, step must come before the lines and strands that belong to it, since each block is
 * stamped with the current step count.
 */
package com.mitafen.privera.core.protein

import com.mitafen.privera.core.column.Places

/**
 * Решение задач на синтез белка: достроить вторую цепь ДНК по комплементарности,
 * транскрибировать цепь в РНК, разбить её на кодоны и пройти таблицу генетического кода.
 *
 * Таблицу генетического кода читают только от 5′ к 3′; антикодон тРНК, записанный
 * напротив кодона, идёт 3′→5′, поэтому его переворачивают в 5′→3′.
 */
object ProteinSolver {

    /** Наибольшая длина цепи. */
    const val MAX_LENGTH = 90

    /** Наименьшая длина участка шпильки и границы длины петли. */
    private const val MIN_STEM = 4
    private const val MIN_LOOP = 3
    private const val MAX_LOOP = 10

    /**
     * Checks run in a fixed order and the first failure wins: empty chain, a foreign letter,
     * uracil in DNA or thymine in RNA, too long, shorter than one triplet, and finally a missing
     * role for the tRNA and hairpin tasks. For example, "АТГУ" with a DNA role fails on the uracil
     * check before length is considered. field = 1 marks the chain input and field = 2 the task's
     * second input.
     */
    fun solve(input: ProteinInput): ProteinResult {
        val bases = input.chain
        if (bases.isEmpty()) {
            return ProteinResult.Problem("Введите цепь — буквами А, Т, Г, Ц (в РНК вместо Т — У).")
        }

        // Only the five uppercase Cyrillic letters pass this membership test, so lowercase letters
        // or Latin lookalikes are reported here as the first wrong character.
        bases.firstOrNull { it !in "АТГЦУ" }?.let { wrong ->
            return ProteinResult.Problem(
                "«$wrong» — не нуклеотид: в ДНК бывают А, Т, Г и Ц, в РНК вместо Т — У.",
                field = 1,
            )
        }

        // The alphabet must match the declared role: for any role other than RNA, the chain is
        // treated as DNA.
        val isRna = input.role == ChainRole.RNA
        when {
            !isRna && 'У' in bases -> return ProteinResult.Problem(
                "В ДНК нет урацила — вместо У пишут Т. Если это РНК, выберите роль «РНК».",
                field = 1,
            )
            isRna && 'Т' in bases -> return ProteinResult.Problem(
                "В РНК нет тимина — вместо Т пишут У. Если это ДНК, выберите роль её цепи.",
                field = 1,
            )
        }

        // The limit is checked after the letter checks, so a long chain with a bad letter is
        // reported for the letter.
        if (bases.length > MAX_LENGTH) {
            return ProteinResult.Problem(
                "Цепь длиннее $MAX_LENGTH нуклеотидов — хватит участка из задачи.",
                field = 1,
            )
        }
        // With fewer than three bases no codon can be cut; the task methods rely on this lower
        // bound.
        if (bases.length < 3) {
            return ProteinResult.Problem(
                "Нужен хотя бы один триплет — три нуклеотида.",
                field = 1,
            )
        }
        // в задачах на тРНК и шпильку роль цепи должна быть задана из условия
        if (input.task != ProteinTask.PROTEIN && input.role == ChainRole.UNKNOWN) {
            // Only TRNA and HAIRPIN reach this branch, so anything that is not TRNA is the hairpin
            // task.
            val which = if (input.task == ProteinTask.TRNA) "тРНК" else "шпильку"
            return ProteinResult.Problem(
                "В задаче на $which матрица названа в условии — укажите, какая цепь смысловая или матричная.",
            )
        }

        // The when covers every ProteinTask entry without an else branch. By this point the role
        // is known for TRNA and HAIRPIN, so those methods never receive UNKNOWN.
        return when (input.task) {
            ProteinTask.PROTEIN -> protein(input)
            ProteinTask.TRNA -> transfer(input)
            ProteinTask.HAIRPIN -> hairpin(input)
        }
    }

    // ── синтез белка ───────────────────────────────────────────────────────

    private fun protein(input: ProteinInput): ProteinResult {
        // role starts as the declared role and is replaced by SENSE or TEMPLATE when it has to be
        // inferred. start is the offset of the start codon in the 5′→3′ sense reading.
        // templateSide is set only when the role was inferred, and then it is added to the answer.
        val b = Builder()
        var role = input.role
        var start = 0
        var templateSide: String? = null

        if (role != ChainRole.RNA) {
            // An unknown role is passed as null, so dna labels the strands top and bottom rather
            // than sense and template.
            b.dna(input, role.takeIf { it != ChainRole.UNKNOWN })

            if (role == ChainRole.UNKNOWN) {
                // в условии не сказано, какая цепь смысловая: ищем АТГ в обеих и смысловой
                // считаем ту, где он нашёлся. Если АТГ есть в обеих или ни в одной — не угадываем
                val top = read53(input.chain, input.direction == Direction.FORWARD)
                val bottom = read53(complement(input.chain), input.direction == Direction.BACKWARD)
                val atTop = top.indexOf("АТГ")
                val atBottom = bottom.indexOf("АТГ")

                // The role is inferred only when exactly one strand contains АТГ; otherwise the
                // user must state it.
                if (atTop >= 0 && atBottom >= 0) {
                    return ProteinResult.Problem(
                        "5′-АТГ-3′ есть в обеих цепях — по старт-кодону матрицу не определить. " +
                            "Укажите, какая цепь смысловая или матричная.",
                    )
                }
                if (atTop < 0 && atBottom < 0) {
                    return ProteinResult.Problem(
                        "Ни в одной цепи нет 5′-АТГ-3′ — старт-кодона АУГ в иРНК не будет. " +
                            "Укажите, какая цепь смысловая или матричная.",
                    )
                }
                val senseIsTop = atTop >= 0
                // start is an index into that strand's 5′→3′ reading. rna below yields the mRNA in
                // the same order, so the index carries over unchanged.
                start = if (senseIsTop) atTop else atBottom
                role = if (senseIsTop) ChainRole.SENSE else ChainRole.TEMPLATE
                templateSide = if (senseIsTop) "нижняя" else "верхняя"

                b.step(
                    "Синтез белка начинается со старт-кодона АУГ, а в смысловой цепи ему " +
                        "соответствует 5′-АТГ-3′. Ищем АТГ в обеих цепях, прочитанных от 5′ к 3′.",
                )
                // Both strands are drawn 5′→3′, with the found АТГ highlighted as a three-base
                // range.
                b.strands(
                    Strand("верхняя", top, true, if (atTop >= 0) listOf(atTop..atTop + 2) else emptyList()),
                    Strand("нижняя", bottom, true, if (atBottom >= 0) listOf(atBottom..atBottom + 2) else emptyList()),
                )
                val sense = if (senseIsTop) "верхней" else "нижней"
                b.line(
                    "5′-АТГ-3′ есть в $sense цепи — она смысловая, а матричная — $templateSide.",
                )
                // The offset is mentioned only when translation does not begin at the first base.
                if (start > 0) {
                    b.line(
                        "Считывание начинается с АТГ — с ${start + 1}-го нуклеотида " +
                            "смысловой цепи.",
                    )
                }
            }
        }

        // дальше — как у смысловой цепи: иРНК, считывание от старт-кодона
        val mrna = b.rna(input.copy(role = role), "иРНК")
        // The mRNA equals the sense strand read 5′→3′ with У in place of Т, so the АТГ position
        // becomes the АУГ position here.
        val reading = mrna.substring(start)
        // chunked leaves a shorter final piece when the length is not a multiple of three; the
        // filter drops it. Example: 11 bases from start give 3 codons and a remainder of 2.
        val codons = reading.chunked(3).filter { it.length == 3 }

        b.step(
            if (start > 0) {
                "Делим иРНК на кодоны, начиная со старт-кодона АУГ, — подряд, без промежутков."
            } else {
                "Делим иРНК на кодоны с 5′-конца — подряд, без промежутков."
            },
        )
        b.line("Кодоны: ${codons.joinToString(", ")}.")
        if (start > 0) {
            b.line("${count(start, "нуклеотид", "нуклеотида", "нуклеотидов")} перед АУГ в белок не входят.")
        }
        // rest is 0, 1 or 2; only 1 and 2 produce a note.
        val rest = reading.length % 3
        if (rest > 0) {
            val which = if (rest == 1) "Последний нуклеотид" else "Последние два нуклеотида"
            b.line("$which (${reading.takeLast(rest)}) — неполный кодон, в белок не входят.")
        }

        // translate returns the amino acids before the first stop codon, so chain.size counts the
        // codons that were actually translated.
        val chain = b.translate(codons)

        // An empty chain means the first codon was a stop, so there are no anticodons to show.
        if (chain.isNotEmpty()) {
            // coding excludes the stop codon and anything after it.
            val coding = codons.take(chain.size)
            b.step("Антикодон тРНК комплементарен кодону и антипараллелен ему.")
            // The middle row pairs each base beneath the codon, so it reads 3′→5′; the last row
            // reverses it. Example: codon АУГ gives УАЦ (3′→5′), which is 5′-ЦАУ-3′.
            b.grid(
                "Кодон 5′ → 3′" to coding,
                "Антикодон 3′ → 5′" to coding.map(::pairRna),
                "Антикодон 5′ → 3′" to coding.map(::anticodon),
            )

            // Only the first translated codon is worked out in words, as the model for the rest.
            val first = coding.first()
            b.line(
                "Кодон ${five(first)} → антикодон ${three(pairRna(first))}, " +
                    "то есть ${five(anticodon(first))}.",
            )
        }

        // The template line appears only when the role was inferred; otherwise the user already
        // named it.
        val final = buildList {
            templateSide?.let { add("Матричная цепь — $it") }
            add("иРНК: ${five(mrna)}")
            add("Полипептид: ${chain.ifEmpty { listOf("не синтезируется") }.joinToString(" – ")}")
            if (chain.isNotEmpty()) {
                add("Антикодоны: ${codons.take(chain.size).joinToString(", ") { five(anticodon(it)) }}")
            }
        }
        return b.done(final)
    }

    // ── тРНК ───────────────────────────────────────────────────────────────

    private fun transfer(input: ProteinInput): ProteinResult {
        // Integer division ignores trailing bases. A 76-base tRNA has 25 triplets, so n = 26 is
        // rejected. A blank or non-numeric triplet number makes toIntOrNull return null and is
        // reported against field 2.
        val triplets = input.chain.length / 3
        val n = input.triplet.toIntOrNull()
            ?: return ProteinResult.Problem(
                "Укажите, какой по счёту триплет тРНК служит антикодоном.",
                field = 2,
            )
        if (n !in 1..triplets) {
            return ProteinResult.Problem(
                "В тРНК из ${count(input.chain.length, "нуклеотида", "нуклеотидов", "нуклеотидов")} " +
                    "${count(triplets, "триплет", "триплета", "триплетов")} — антикодона под номером $n нет.",
                field = 2,
            )
        }

        val b = Builder()
        // solve has already rejected UNKNOWN for this task, so the role here is SENSE, TEMPLATE or
        // RNA.
        if (input.role != ChainRole.RNA) {
            b.dna(input, input.role)
        }
        val trna = b.rna(input, "тРНК")

        // at is the 0-based start of the n-th triplet, counted from the 5′ end of the normalized
        // tRNA.
        val at = (n - 1) * 3
        val anti = trna.substring(at, at + 3)
        // таблицу читаем только 5′→3′, поэтому комплементарную запись переворачиваем
        val written = pairRna(anti)
        // The paired bases read 3′→5′, so reversing gives the codon in table order. Example:
        // anticodon ЦАУ pairs to ГУА, and reversing gives АУГ.
        val codon = written.reversed()
        val acid = GeneticCode.acid(codon)

        b.step("Антикодон — $n-й триплет тРНК, считая от 5′-конца.")
        b.strands(Strand("тРНК", trna, true, listOf(at..at + 2)))
        b.line("Антикодон ${five(anti)}.")
        b.step("Кодон иРНК комплементарен антикодону и антипараллелен ему.")
        b.line("Антикодон ${five(anti)} → кодон ${three(written)}, то есть ${five(codon)}.")

        // кодон, прочитанный по записи без разворота, может дать другую аминокислоту
        val wrong = GeneticCode.acid(written)
        // The warning appears only when reading the unreversed pairing yields a different result
        // from the correct codon.
        if (wrong != acid) {
            b.line(
                "Таблицу читают только от 5′ к 3′: по записи $written вышел бы " +
                    "${named(wrong)} — неверный ответ.",
            )
        }

        b.step("По таблице генетического кода находим аминокислоту кодона.")
        // GeneticCode.acid marks stop codons with the string "стоп". Every other acid must have an
        // entry in NAMES, because getValue throws on a missing key.
        val chain = if (acid == "стоп") {
            b.line("$codon — стоп-кодон: аминокислоты ему не соответствует, тРНК с таким антикодоном нет. Проверьте номер триплета.")
            "нет — $codon стоп-кодон"
        } else {
            b.line("$codon — $acid (${GeneticCode.NAMES.getValue(acid)}): её и переносит тРНК.")
            "$acid (${GeneticCode.NAMES.getValue(acid)})"
        }

        return b.done(
            listOf(
                "тРНК: ${five(trna)}",
                "Антикодон: ${five(anti)}",
                "Кодон иРНК: ${five(codon)}",
                "Аминокислота: $chain",
            ),
        )
    }

    // ── шпилька ────────────────────────────────────────────────────────────

    private fun hairpin(input: ProteinInput): ProteinResult {
        // An unrecognised or blank amino-acid name is rejected against field 2, and the message
        // differs for each case.
        val amino = GeneticCode.find(input.start)
            ?: return ProteinResult.Problem(
                if (input.start.isBlank()) {
                    "Укажите аминокислоту, с кодона которой начинается рамка: например, Вал."
                } else {
                    "«${input.start.trim()}» — не аминокислота таблицы. Пишут сокращением (Вал) или полностью (валин)."
                },
                field = 2,
            )

        val b = Builder()
        if (input.role != ChainRole.RNA) {
            b.dna(input, input.role)
        }
        val rna = b.rna(input, "РНК")

        // The stem is found on the normalized 5′→3′ RNA, so its ranges index rna directly.
        val pair = stem(rna)
            ?: return ProteinResult.Problem(
                "Шпильки не нашлось: в РНК нет двух комплементарных участков от " +
                    "$MIN_STEM нуклеотидов с петлёй от $MIN_LOOP до $MAX_LOOP нуклеотидов между ними.",
            )
        val (left, right) = pair

        // рамка начинается с первого кодона заданной аминокислоты за шпилькой
        val after = right.last + 1
        // The scan moves one base at a time rather than in steps of three, so the frame starts at
        // the first matching triplet at any offset past the hairpin. The exclusive bound
        // rna.length - 2 keeps the three-base substring inside the string.
        val start = (after until rna.length - 2).firstOrNull {
            GeneticCode.acid(rna.substring(it, it + 3)) == amino
        } ?: return ProteinResult.Problem(
            "Шпилька нашлась (нуклеотиды ${left.first + 1}–${left.last + 1} и " +
                "${right.first + 1}–${right.last + 1}), но после неё нет кодона " +
                "${GeneticCode.genitive(amino)}.",
            field = 2,
        )

        // шпильку показываем по РНК: так видно комплементарность, как она есть в цепи
        b.step("Шпильку образуют два участка РНК, комплементарные и антипараллельные друг другу; между ними — петля.")
        b.strands(Strand("РНК", rna, true, listOf(left, right)))
        val a = rna.substring(left.first, left.last + 1)
        val c = rna.substring(right.first, right.last + 1)
        // Each base of the left arm is paired with the mirror-position base of the right arm: a[0]
        // with the last base of c, and so on.
        val pairs = a.indices.joinToString(", ") { "${a[it]}–${c[c.length - 1 - it]}" }
        b.line(
            "Участки ${five(a)} (нуклеотиды ${left.first + 1}–${left.last + 1}) и " +
                "${five(c)} (нуклеотиды ${right.first + 1}–${right.last + 1}): " +
                "если второй прочитать от 3′ к 5′ — ${c.reversed()}, — пары $pairs.",
        )
        // The loop is everything strictly between the two arms; stem keeps its length between 3
        // and 10.
        val loop = rna.substring(left.last + 1, right.first)
        b.line("Между ними петля ${five(loop)}.")

        // читаем кодоны от найденного кодона до первого стопа, дальше они не входят в белок
        val codons = rna.substring(start).chunked(3).filter { it.length == 3 }
        // The frame keeps the stop codon itself but nothing after it.
        val stop = codons.indexOfFirst { GeneticCode.acid(it) == "стоп" }
        val frame = if (stop >= 0) codons.take(stop + 1) else codons

        b.step(
            "Открытая рамка считывания начинается с первого кодона " +
                "${GeneticCode.genitive(amino)} после шпильки.",
        )
        // start is at most length − 3, so the frame holds at least one codon; that is why
        // codons[0] and frame.last() below are safe to take.
        b.strands(Strand("РНК", rna, true, listOf(start..(start + frame.size * 3 - 1))))
        // gap is empty when the chosen codon begins directly after the right arm.
        val gap = rna.substring(after, start)
        b.line(
            if (gap.isEmpty()) {
                "Сразу после шпильки — кодон ${GeneticCode.genitive(amino)} ${codons[0]}."
            } else {
                "После шпильки идут нуклеотиды $gap, затем первый кодон " +
                    "${GeneticCode.genitive(amino)} — ${codons[0]}."
            },
        )
        b.line(
            (if (stop >= 0) "Рамка продолжается до стоп-кодона ${frame.last()}: " else "Рамка считывания: ") +
                "5′-${frame.joinToString(" ")}-3′.",
        )

        // The frame already ends at the first stop, so translate reports no codons after it.
        val chain = b.translate(frame)

        return b.done(
            listOf(
                "РНК: ${five(rna)}",
                "Шпилька: ${five(a)} и ${five(c)}, петля ${five(loop)}",
                "Рамка: ${five(frame.joinToString(""))}",
                "Полипептид: ${chain.joinToString(" – ")}",
            ),
        )
    }

    /**
     * Ищет шпильку: два комплементарных антипараллельных участка от [MIN_STEM]
     * нуклеотидов, между ними петля от [MIN_LOOP] до [MAX_LOOP].
     *
     * Сначала пробует самые длинные участки.
     */
    internal fun stem(rna: String): Pair<IntRange, IntRange>? {
        // Arm lengths are tried from the largest that fits down to MIN_STEM; within one length,
        // the leftmost i and then the shortest loop win. A chain shorter than 11 bases gives an
        // empty length range and returns null. With 11 bases, only len = 4, i = 0, j = 7 is tried,
        // which leaves a loop of exactly 3.
        val n = rna.length
        // первый участок кончается раньше второго: i + len <= j - MIN_LOOP
        for (len in (n - MIN_LOOP) / 2 downTo MIN_STEM) {
            // The bound leaves room for both arms and the shortest loop; when it is negative the
            // range is empty.
            for (i in 0..n - 2 * len - MIN_LOOP) {
                val from = i + len + MIN_LOOP
                // j is capped both by the longest loop and by the end of the chain, so the right
                // arm always fits.
                val to = minOf(i + len + MAX_LOOP, n - len)
                for (j in from..to) {
                    // Base k of the left arm must pair with base len−1−k of the right arm, which
                    // is what makes the arms antiparallel.
                    val paired = (0 until len).all { pairRna(rna[i + it]) == rna[j + len - 1 - it] }
                    if (paired) return (i until i + len) to (j until j + len)
                }
            }
        }
        return null
    }

    // ── нуклеиновая арифметика ─────────────────────────────────────────────

    /** Комплементарная цепь ДНК, нуклеотид напротив нуклеотида: А↔Т, Г↔Ц. */
    private fun complement(dna: String): String = dna.map {
        // The else branch covers Ц; callers pass only validated DNA letters.
        when (it) {
            'А' -> 'Т'
            'Т' -> 'А'
            'Г' -> 'Ц'
            else -> 'Г'
        }
    }.joinToString("")

    /** Транскрипция: напротив А — У, Т — А, Г — Ц, Ц — Г. */
    private fun transcribe(base: Char): Char = when (base) {
        'А' -> 'У'
        'Т' -> 'А'
        'Г' -> 'Ц'
        else -> 'Г'
    }

    /** Комплементарная пара для РНК: А–У, Г–Ц. */
    private fun pairRna(base: Char): Char = when (base) {
        'А' -> 'У'
        'У' -> 'А'
        'Г' -> 'Ц'
        else -> 'Г'
    }

    /**
     * Pairs base by base without reversing, giving the partner written under the triplet in 3′→5′
     * order.
     */
    private fun pairRna(triplet: String): String = triplet.map(::pairRna).joinToString("")

    /** Антикодон в направлении 5′ → 3′. */
    internal fun anticodon(codon: String): String = pairRna(codon).reversed()

    /**
     * forward means the chain was written 5′→3′; anything else is reversed into that order.
     */
    private fun read53(bases: String, forward: Boolean): String =
        if (forward) bases else bases.reversed()

    private fun five(bases: String): String = "5′-$bases-3′"
    private fun three(bases: String): String = "3′-$bases-5′"

    /**
     * Used for the wrong-reading warning; non-stop acids must have a NAMES entry.
     */
    private fun named(acid: String): String =
        if (acid == "стоп") "стоп-кодон" else "$acid (${GeneticCode.NAMES.getValue(acid)})"

    /**
     * Prefixes the number to the word form that Places.plural picks from the three supplied forms.
     */
    private fun count(n: Int, one: String, few: String, many: String): String =
        "$n ${Places.plural(n, one, few, many)}"

    // ── сборка разбора ─────────────────────────────────────────────────────

    private class Builder {
        /**
         * blocks and captions grow together: each block stores how many captions existed when it
         * was added.
         */
        val blocks = mutableListOf<ProteinBlock>()
        val captions = mutableListOf<String>()

        /**
         * Blocks added before any step get 0, and blocks after the k-th step get k, which ties
         * them to that step.
         */
        val current: Int
            get() = captions.size

        fun step(caption: String) {
            captions += caption
        }

        fun line(text: String) {
            blocks += ProteinBlock.Line(text, current)
        }

        fun strands(vararg strands: Strand) {
            blocks += ProteinBlock.Strands(strands.toList(), current)
        }

        fun grid(vararg rows: Pair<String, List<String>>) {
            blocks += ProteinBlock.Triplets(rows.toList(), current)
        }

        /**
         * The lists are copied, so the layout does not change if the builder is used further.
         */
        fun done(answer: List<String>) = ProteinResult.Done(
            ProteinLayout(blocks.toList(), captions.toList(), answer),
        )

        /** Достраивает вторую цепь ДНК по комплементарности. */
        fun dna(input: ProteinInput, role: ChainRole?) {
            // The derived strand gets the opposite direction flag because the two DNA strands are
            // antiparallel.
            val forward = input.direction == Direction.FORWARD
            // подписи цепей: по роли из условия, иначе просто верхняя и нижняя
            val (input53, derived53) = when (role) {
                ChainRole.SENSE -> "смысловая" to "матричная"
                ChainRole.TEMPLATE -> "матричная" to "смысловая"
                else -> "верхняя" to "нижняя"
            }
            step(
                "Достраиваем вторую цепь ДНК по принципу комплементарности: " +
                    "напротив А — Т, напротив Г — Ц. Цепи антипараллельны: " +
                    "напротив 5′-конца одной — 3′-конец другой.",
            )
            strands(
                Strand(input53, input.chain, forward),
                Strand(derived53, complement(input.chain), !forward),
            )
        }

        /** [name] — название получаемой РНК в подписях. */
        fun rna(input: ProteinInput, name: String): String {
            val forward = input.direction == Direction.FORWARD
            // RNA input needs only normalizing; the extra step is added only when it was written
            // 3′→5′.
            if (input.role == ChainRole.RNA) {
                val rna = read53(input.chain, forward)
                if (!forward) {
                    step("Таблицу и номера триплетов читают от 5′ к 3′ — переписываем $name от 5′-конца.")
                    line("$name: ${five(rna)}.")
                }
                return rna
            }

            // For SENSE, the template is the complement of the input, and its direction flag flips
            // accordingly.
            val template = if (input.role == ChainRole.TEMPLATE) input.chain else complement(input.chain)
            val templateFwd = if (input.role == ChainRole.TEMPLATE) forward else !forward
            // aligned is written base under base beneath the template, so it runs in the
            // template's opposite direction.
            val aligned = template.map(::transcribe).joinToString("")
            // РНК антипараллельна матричной цепи
            step(
                if (name == "тРНК") {
                    "тРНК синтезируется на матричной цепи так же, как иРНК: " +
                        "комплементарно и антипараллельно. Напротив А — У, напротив Т — А, " +
                        "напротив Г — Ц, напротив Ц — Г."
                } else {
                    "$name комплементарна матричной цепи и антипараллельна ей: " +
                        "напротив А — У, напротив Т — А, напротив Г — Ц, напротив Ц — Г."
                },
            )
            strands(
                Strand("матричная", template, templateFwd),
                Strand(name, aligned, !templateFwd),
            )
            val rna = read53(aligned, !templateFwd)
            if (templateFwd) {
                line("Записываем $name от 5′ к 3′: ${five(rna)}.")
            }
            line("$name совпадает со смысловой цепью, только вместо Т стоит У.")
            return rna
        }

        /** Читает кодоны до первого стопа и возвращает фрагмент полипептида. */
        fun translate(codons: List<String>): List<String> {
            step("По таблице генетического кода находим аминокислоту каждого кодона — от 5′ к 3′.")
            // read includes the stop codon so the grid shows it, while chain stops before it.
            val stop = codons.indexOfFirst { GeneticCode.acid(it) == "стоп" }
            val read = if (stop >= 0) codons.take(stop + 1) else codons
            val acids = read.map(GeneticCode::acid)
            grid("Кодон" to read, "Аминокислота" to acids)

            val chain = acids.takeWhile { it != "стоп" }
            if (stop >= 0) {
                // The tail note appears only when codons follow the stop.
                val tail = if (stop < codons.lastIndex) ", следующие кодоны не читаются" else ""
                line("${codons[stop]} — стоп-кодон: на нём синтез прекращается$tail.")
            }
            line(
                if (chain.isEmpty()) {
                    "Первый же кодон — стоп: белок не синтезируется."
                } else {
                    "Фрагмент полипептида: ${chain.joinToString(" – ")}."
                },
            )
            return chain
        }
    }
}
