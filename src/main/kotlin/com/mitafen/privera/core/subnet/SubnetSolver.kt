/*
 * Solves three IPv4 subnet exercises and records each one as a worked solution, step by step.
 * solve picks a path by mode. From an address and a mask, it finds the network, the broadcast
 * address, the host range and a table of one-bit counts. From a host address and a network
 * address, it finds every mask that fits. From two host addresses, it finds the longest mask that
 * keeps both as ordinary hosts. Each path parses both inputs first, then pushes text, bit rows and
 * tables into a fresh Builder in display order and finishes with build and a short list of answer
 * lines.
 */
package com.mitafen.privera.core.subnet

import com.mitafen.privera.core.column.Places
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

object SubnetSolver {

    /** Наибольшая часть узла в битах, для которой строится таблица единиц */
    const val MAX_ONES_TABLE_BITS = 8

    /**
     * Case forms of the ordinals, indexed by byte number, so every index used with them must stay
     * in 0..3.
     */
    private val NOMINATIVE = listOf("первый", "второй", "третий", "четвёртый")
    private val PREPOSITIONAL = listOf("первом", "втором", "третьем", "четвёртом")
    private val GENITIVE = listOf("первого", "второго", "третьего", "четвёртого")

    fun solve(mode: SubnetMode, first: String, second: String): SubnetResult = when (mode) {
        SubnetMode.MASK -> byMask(first, second)
        SubnetMode.NETWORK -> byNetwork(first, second)
        SubnetMode.HOSTS -> byHosts(first, second)
    }

    /**
     * Pairs a count with the word бит in the grammatical form Places.plural picks for that count.
     */
    private fun bits(count: Int): String = "$count ${Places.plural(count, "бит", "бита", "бит")}"

    // ===== ПО АДРЕСУ И МАСКЕ НАЙТИ АДРЕС СЕТИ =====

    private fun byMask(ipText: String, maskText: String): SubnetResult {
        // A parse failure returns at once, tagged 1 for the first field and 2 for the second,
        // which tells the caller which input was wrong.
        val ip = when (val r = Ipv4.parse(ipText, "IP-адрес")) {
            is Ipv4.Parsed.Ok -> r.value
            is Ipv4.Parsed.Bad ->
                return SubnetResult.Problem(r.message, r.incomplete, 1)
        }
        val spec = when (val r = Ipv4.parseMask(maskText)) {
            is Ipv4.ParsedMask.Ok -> r.mask
            is Ipv4.ParsedMask.Bad ->
                return SubnetResult.Problem(r.message, r.incomplete, 2)
        }
        val prefix = spec.prefix
        val hostBits = 32 - prefix
        val mask = Ipv4.mask(prefix)
        val network = ip and mask
        // inv() on a Long flips all 64 bits, so the result is and-ed with Ipv4.FULL before it is
        // or-ed into the network address.
        val broadcast = network or (mask.inv() and Ipv4.FULL)
        // Kept as a Long because prefix 0 gives hostBits 32, and 2^32 does not fit an Int; prefix
        // 26 gives 1 shl 6 = 64.
        val total = 1L shl hostBits
        // Index of the byte that the mask splits: prefix 26 gives 26 / 8 = 3, the fourth byte;
        // byte-aligned prefixes such as 16 or 32 give null.
        val boundary = if (prefix % 8 != 0) prefix / 8 else null

        val b = Builder()
        if (spec.byCount) {
            b.step("Записываем маску по числу единиц")
            b.line("$prefix ${Places.plural(prefix, "единица", "единицы", "единиц")}, " +
                    "потом $hostBits ${Places.plural(hostBits, "ноль", "нуля", "нулей")}:")
            b.binary(Ipv4.bits(mask, 0..3, prefix))
            b.line(
                "По байтам это ${Ipv4.format(mask)}. " +
                        "Часть сети — ${bits(prefix)}, часть узла — ${bits(hostBits)}.",
            )
        } else {
            b.step("Записываем маску в двоичной")
            b.line("Маска ${Ipv4.format(mask)} в двоичной:")
            b.binary(Ipv4.bits(mask, 0..3, prefix))
            b.line(
                "Единиц $prefix, нулей $hostBits: " +
                        "часть сети — ${bits(prefix)}, часть узла — ${bits(hostBits)}.",
            )
        }

        b.step("Находим адрес сети: поразрядное И адреса и маски")
        // maskKept means at least the first mask byte is 255, and maskCleared means at least the
        // last one is 0; their sum is always 32, so at least one of them holds.
        val maskKept = prefix >= 8
        val maskCleared = hostBits >= 8
        val keepPart =
            if (maskKept) "байты с маской 255 остаются"
            else null
        val clearPart =
            if (maskCleared && maskKept) "с маской 0 — обнуляются"
            else if (maskCleared) "байты с маской 0 обнуляются"
            else null
        val rule = listOfNotNull(keepPart, clearPart).joinToString(", ")
        when {
            boundary == null && rule.isNotEmpty() -> b.line("${rule.replaceFirstChar { it.uppercase() }}.")
            boundary != null && rule.isNotEmpty() -> b.line(
                "${rule.replaceFirstChar { it.uppercase() }}; " +
                        "считать надо только ${NOMINATIVE[boundary]} байт.",
            )
            else -> b.line("Считать надо только ${NOMINATIVE[boundary!!]} байт.")
        }

        // Only the split byte needs a bitwise AND table; whole bytes were already handled by the
        // 255/0 rule above.
        if (boundary != null) {
            b.bits(
                BitsRow(
                    "адрес",
                    Ipv4.byte(ip, boundary).toString(),
                    Ipv4.bits(ip, boundary..boundary, prefix),
                    b.step,
                ),
                BitsRow(
                    "маска",
                    Ipv4.byte(mask, boundary).toString(),
                    Ipv4.bits(mask, boundary..boundary, prefix),
                    b.step,
                ),
                BitsRow(
                    "И",
                    Ipv4.byte(network, boundary).toString(),
                    Ipv4.bits(network, boundary..boundary, prefix),
                    b.step,
                ),
            )
        }
        b.line("Адрес сети — ${Ipv4.format(network)}.")

        b.step("Считаем адреса в сети")
        b.line(
            Piece.Plain("Нулей в маске $hostBits, адресов "),
            Piece.Plain("2"),
            Piece.Sup(hostBits.toString()),
            Piece.Plain(" = $total."),
        )
        // Prefix 32 leaves a single address and prefix 31 leaves two, both reserved; from 30 down,
        // two of the addresses are taken out for hosts.
        when (hostBits) {
            0 -> b.line("Единственный адрес — сам адрес сети.")
            1 -> b.line("Узлам не остаётся ни одного: это адрес сети и широковещательный.")
            else -> b.line(
                "Узлам достаются $total − 2 = ${total - 2}: " +
                        "адрес сети и широковещательный компьютерам не назначают.",
            )
        }

        if (hostBits > 0) {
            b.step("Находим широковещательный адрес: в части узла — единицы")
            if (boundary != null) {
                b.bits(
                    BitsRow(
                        "сеть",
                        Ipv4.byte(network, boundary).toString(),
                        Ipv4.bits(network, boundary..boundary, prefix),
                        b.step,
                    ),
                    BitsRow(
                        "широковещ.",
                        Ipv4.byte(broadcast, boundary).toString(),
                        Ipv4.bits(broadcast, boundary..boundary, prefix),
                        b.step,
                    ),
                )
            }
            // Bytes after the split byte become all ones: prefix 20 gives 3..3 (the fourth byte
            // alone), prefix 16 gives 2..3, and prefix 26 gives an empty range.
            val rest = (if (boundary != null) boundary + 1 else prefix / 8)..3
            if (!rest.isEmpty()) {
                if (rest.first == rest.last) {
                    b.line("${NOMINATIVE[rest.first].replaceFirstChar { it.uppercase() }} " +
                            "байт целиком становится 255.")
                } else {
                    b.line(
                        "Байты с ${GENITIVE[rest.first]} по четвёртый " +
                                "целиком становятся 255.",
                    )
                }
            }
            b.line("Широковещательный адрес — ${Ipv4.format(broadcast)}.")
        }

        // The ones table is built only for 1 to 8 host bits, which keeps it to at most 9 columns.
        val own = hostBits.takeIf { it in 1..MAX_ONES_TABLE_BITS }
        if (hostBits >= 2) {
            b.step("Находим адреса узлов")
            b.line("Наименьший — адрес сети плюс один: ${Ipv4.format(network + 1)}.")
            b.line("Наибольший — широковещательный минус один: ${Ipv4.format(broadcast - 1)}.")
            b.line("Без точек: ${Ipv4.noDots(network + 1)} и ${Ipv4.noDots(broadcast - 1)}.")
        }

        if (own != null) {
            b.step("Считаем единицы в адресах сети")
            // The host part of the network address is all zeros, so these ones belong to the
            // network part and are shared by every address in the subnet.
            val base = (0..3).map { Ipv4.ones(Ipv4.byte(network, it).toLong()) }
            val fixed = base.sum()
            b.line("В адресе сети единиц ${base.joinToString(" + ")} = " +
                    "$fixed — у всех адресов сети они те же.")
            b.line(
                "Часть узла — ${bits(own)}: " +
                        "адресов с j единицами в ней столько, сколькими " +
                        "способами можно выбрать j разрядов из $own.",
            )
            // For 3 host bits the row is 1, 3, 3, 1; with fixed = 10, the totals row reads 10 to
            // 13.
            val row = binomials(own)
            b.grid(
                GridRow("Единиц в части узла", (0..own).map { it.toString() }),
                GridRow("Адресов", row.map { it.toString() }),
                GridRow("Всего единиц в адресе", (0..own).map { (fixed + it).toString() }),
            )
        }

        // Answer lines repeat the key figures and leave out the broadcast address when the prefix
        // is 32.
        val items = buildList {
            add("Адрес сети ${Ipv4.format(network)}")
            if (hostBits > 0) add("Широковещательный ${Ipv4.format(broadcast)}")
            add(
                when (hostBits) {
                    0 -> "Адрес в сети один"
                    1 -> "Адресов 2, узлов нет"
                    else -> "Адресов $total, узлов ${total - 2}"
                },
            )
        }
        return SubnetResult.Done(b.build(items))
    }

    // ===== ПО АДРЕСУ СЕТИ И АДРЕСУ УЗЛА НАЙТИ МАСКУ =====

    private fun byNetwork(hostText: String, netText: String): SubnetResult {
        val host = when (val r = Ipv4.parse(hostText, "адрес узла")) {
            is Ipv4.Parsed.Ok -> r.value
            is Ipv4.Parsed.Bad ->
                return SubnetResult.Problem(r.message, r.incomplete, 1)
        }
        val net = when (val r = Ipv4.parse(netText, "адрес сети")) {
            is Ipv4.Parsed.Ok -> r.value
            is Ipv4.Parsed.Bad ->
                return SubnetResult.Problem(r.message, r.incomplete, 2)
        }
        // Even when the masks check passes, an address equal to the network address cannot be a
        // host.
        if (host == net) {
            return SubnetResult.Problem(
                "Адрес узла совпадает с адресом сети — " +
                        "узлу такой адрес не назначают",
            )
        }
        // Где единица у адреса сети, именно там она должна быть и у адреса узла
        if (net and host.inv() and Ipv4.FULL != 0L) {
            // The network address is host AND mask, and an AND can only clear bits, so any net bit
            // that is 1 where host has 0 rules out every mask.
            return SubnetResult.Problem(
                "В адресе сети единица там, где у узла нуль, — поразрядное " +
                        "И её не даст: такой маски нет",
            )
        }
        val zero = if (net == 0L) 0 else 32 - Integer.numberOfTrailingZeros(net.toInt())
        // Index of the first bit where host and net differ; the checks above leave host with 1 and
        // net with 0 there, so the mask must stop before it.
        val one = Ipv4.commonPrefix(host, net)
        // Raised when net still has a one after the first difference: keeping that one would also
        // keep the differing bit.
        if (zero > one) {
            return SubnetResult.Problem(
                "Единица адреса сети стоит дальше первого расхождения с узлом: маска " +
                        "не может и сохранить её, и обнулить расхождение",
            )
        }

        val bytes = (maxOf(zero - 1, 0) / 8)..(one / 8)
        val b = Builder()
        b.step("Переводим в двоичную ${byteNames(bytes)}")
        b.bits(
            BitsRow("узел", Ipv4.decimal(host, bytes), Ipv4.bits(host, bytes, null), b.step),
            BitsRow("сеть", Ipv4.decimal(net, bytes), Ipv4.bits(net, bytes, null), b.step),
        )

        val these = if (bytes.first == bytes.last) "этого байта" else "этих байтов"
        // Bytes left of the shown range can only be 255 in the mask, and bytes right of it can
        // only be 0; the message covers whichever side exists.
        when {
            bytes.first > 0 && bytes.last < 3 ->
                b.line("Левее $these маска — 255: байты узла и сети совпадают. Правее — 0: в адресе сети нули.")
            bytes.first > 0 -> b.line("Левее $these маска — 255: байты узла и сети совпадают.")
            bytes.last < 3 -> b.line("Правее $these маска — 0: в адресе сети нули.")
        }

        b.step("Маска сохраняет последнюю единицу адреса сети")
        // With net all zeros, zero is 0, and the lower bound is stated without naming a bit.
        if (net == 0L) {
            b.line("В адресе сети нет единиц: снизу число единиц маски не ограничено.")
        } else {
            b.line(
                "Последняя единица адреса сети — бит со значением ${Ipv4.bitValue(zero - 1)} " +
                        "в ${PREPOSITIONAL[(zero - 1) / 8]} байте, " +
                        "$zero-й от начала. Маска должна его сохранить: единиц в ней " +
                        "не меньше $zero.",
            )
        }

        b.step("Маска обнуляет первый бит, где узел и сеть расходятся")
        b.line(
            "Первое расхождение — бит со значением ${Ipv4.bitValue(one)} " +
                    "в ${PREPOSITIONAL[one / 8]} байте, " +
                    "${one + 1}-й от начала: у узла 1, у сети 0. " +
                    "Маска должна его обнулить: единиц в ней не больше $one.",
        )

        b.step("Выписываем подходящие маски")
        val range = zero..one
        // Mask bytes whose value changes across the candidates, which is only byte 2 in the
        // example; the table shows just the span of these bytes.
        val widths = (0..3).filter { j ->
            range.map { Ipv4.byte(Ipv4.mask(it), j) }.toSet().size > 1
        }
        // With a single candidate no byte changes, so the table falls back to the byte range shown
        // earlier.
        val shown = if (widths.isEmpty()) bytes else widths.first()..widths.last()
        b.bitsTable(
            "Единиц",
            range.map { count ->
                val mask = Ipv4.mask(count)
                BitsRow(count.toString(), Ipv4.format(mask), Ipv4.bits(mask, shown, count), b.step)
            },
        )

        val items = if (range.count() == 1) {
            listOf(
                "Маска одна: ${Ipv4.format(Ipv4.mask(zero))}",
                "Единиц в маске $zero",
            )
        } else {
            b.line(
                "Масок ${range.count()}: " +
                        "на каждое число единиц от $zero до $one — одна.",
            )
            buildList {
                add("Масок ${range.count()}")
                add("Единиц в маске от $zero до $one")
                // One answer line per changing byte lists its possible values, e.g. «Третий байт
                // маски: 252, 254».
                for (j in widths) {
                    val values = range.map { Ipv4.byte(Ipv4.mask(it), j) }.distinct()
                    add(
                        "${NOMINATIVE[j].replaceFirstChar { it.uppercase() }} байт маски: " +
                                values.joinToString(", "),
                    )
                }
            }
        }
        return SubnetResult.Done(b.build(items))
    }

    // ===== ПО АДРЕСУ ПЕРВОГО И ВТОРОГО УЗЛА НАЙТИ МАСКУ =====

    /** Роль адреса в сети с маской из [prefix] единиц: адрес сети, широковещательный или обычный узел (null) */
    private fun role(address: Long, prefix: Int): String? {
        // Bits of the host part: all zero means the network address and all one means broadcast;
        // at prefix 32 the host part is empty, so every address reads as a network address.
        val host = Ipv4.mask(prefix).inv() and Ipv4.FULL
        return when {
            address and host == 0L -> "адресом сети"
            address and host == host -> "широковещательным"
            else -> null
        }
    }

    private fun byHosts(firstText: String, secondText: String): SubnetResult {
        val first = when (val r = Ipv4.parse(firstText, "адрес первого узла")) {
            is Ipv4.Parsed.Ok -> r.value
            is Ipv4.Parsed.Bad ->
                return SubnetResult.Problem(r.message, r.incomplete, 1)
        }
        val second = when (val r = Ipv4.parse(secondText, "адрес второго узла")) {
            is Ipv4.Parsed.Ok -> r.value
            is Ipv4.Parsed.Bad ->
                return SubnetResult.Problem(r.message, r.incomplete, 2)
        }
        if (first == second) {
            return SubnetResult.Problem(
                "Адреса совпадают: введите два разных узла",
            )
        }

        // Both hosts must share the network part, so the mask can have no more ones than their
        // common leading bits; the inputs differ, so common is below 32.
        val common = Ipv4.commonPrefix(first, second)
        val divider = common / 8
        val b = Builder()
        b.step("Переводим в двоичную ${NOMINATIVE[divider]} байт — там адреса расходятся")
        b.bits(
            BitsRow("1-й узел", Ipv4.byte(first, divider).toString(), Ipv4.bits(first, divider..divider, common), b.step),
            BitsRow("2-й узел", Ipv4.byte(second, divider).toString(), Ipv4.bits(second, divider..divider, common), b.step),
        )

        b.step("Маска не заходит дальше общего начала адресов")
        // Describes how many whole bytes the common start covers, before the bits of the next
        // byte.
        val whole = when (divider) {
            0 -> null
            1 -> "первый байт целиком"
            2 -> "два байта целиком"
            else -> "три байта целиком"
        }
        val remaining = common % 8
        // The leftover bits of the diverging byte; " байта" is added only for the first byte,
        // where there is no whole-byte phrase before it.
        val partly =
            if (remaining > 0) "${bits(remaining)} ${GENITIVE[divider]}${if (divider == 0) " байта" else ""}"
            else null
        if (common == 0) {
            b.line("Адреса расходятся с первого же бита.")
        } else {
            b.line("Общее начало адресов — ${bits(common)}: ${listOfNotNull(whole, partly).joinToString(" и ")}.")
        }
        b.line("Единиц в маске не больше $common.")

        // Убираем единицы маски, пока хотя бы один узел оказывается адресом сети или широковещательным
        var mask = common
        while (mask > 0 && (role(first, mask) != null || role(second, mask) != null)) {
            // The reason is written only for the first conflict, at the initial mask length; later
            // shortenings just go on silently.
            if (mask == common) {
                val (name, value) = if (role(first, mask) != null) "первый" to first else "второй" to second
                b.line(
                    "Но при $mask ${Places.plural(mask, "единице", "единицах", "единицах")} $name узел стал бы " +
                            "${role(value, mask)} — компьютеру такой адрес не назначают.",
                )
            }
            mask--
        }
        if (mask != common) b.line("Единиц в маске не больше $mask.")

        b.step("Находим маску и адрес сети")
        val chosen = Ipv4.mask(mask)
        val network = first and chosen
        // A Long, since the loop can end at mask 0, which gives 1 shl 32.
        val addresses = 1L shl (32 - mask)
        b.line(
            "Маска с $mask ${Places.plural(mask, "единицей", "единицами", "единицами")} — ${Ipv4.format(chosen)}.",
        )
        b.line("Адрес сети — ${Ipv4.format(network)}.")
        b.line(
            Piece.Plain("Адресов в ней "),
            Piece.Plain("2"),
            Piece.Sup((32 - mask).toString()),
            Piece.Plain(" = $addresses — в сети с обоими узлами меньше не бывает."),
        )

        val items = listOf(
            "Единиц в маске не больше $mask",
            "Маска ${Ipv4.format(chosen)}",
            "Адрес сети ${Ipv4.format(network)}",
            "Адресов не меньше $addresses",
        )
        return SubnetResult.Done(b.build(items))
    }

    /** Название байтов диапазона: «первый байт» или «первый, второй и третий байты» */
    private fun byteNames(bytes: IntRange): String {
        // Three names join as «первый, второй и третий байты»; one name stays singular.
        val names = bytes.map { NOMINATIVE[it] }
        return if (names.size == 1) "${names[0]} байт"
        else names.dropLast(1).joinToString(", ") + " и ${names.last()} байты"
    }

    /** Строка [count] треугольника Паскаля: число способов выбрать j разрядов из count */
    private fun binomials(count: Int): List<Long> {
        // Each pass sums neighbouring pairs and puts 1 at both ends: [1] → [1,1] → [1,2,1] →
        // [1,3,3,1] for count 3; count 0 gives [1].
        var row = listOf(1L)
        repeat(count) {
            row = listOf(1L) + row.zipWithNext { a, c -> a + c } + 1L
        }
        return row
    }

    /** Набор рисовальщика: накапливает блоки и подписи в порядке вывода */
    private class Builder {

        /**
         * Blocks in display order; each captions entry starts a new numbered step.
         */
        val blocks = mutableListOf<SubnetBlock>()
        val captions = mutableListOf<String>()

        /** Номер текущего шага — число подписей */
        val step: Int get() = captions.size

        /**
         * Must be called before the blocks of its step, because blocks read step when they are
         * created.
         */
        fun step(caption: String) {
            captions += caption
        }

        /** Строка расчёта из простого текста */
        fun line(text: String) = line(Piece.Plain(text))

        /** Дописывает строку к последнему формульному блоку или начинает новый */
        fun line(vararg pieces: Piece) {
            // The line is stamped with the current step, so consecutive lines from different steps
            // can share one Formula block.
            val formula = FormulaLine(pieces.toList(), step)
            val last = blocks.lastOrNull()
            // Lines merge into the last block only while no table or binary block has been added
            // since.
            if (last is SubnetBlock.Formula) {
                blocks[blocks.lastIndex] = SubnetBlock.Formula(last.lines + formula)
            } else {
                blocks += SubnetBlock.Formula(listOf(formula))
            }
        }

        /** Таблица байтов в двоичной записи */
        fun bits(vararg rows: BitsRow) {
            // A table block ends the current run of formula lines; the next line starts a new
            // Formula block.
            blocks += SubnetBlock.Bits(rows.toList())
        }

        /** Таблица двоичных записей с заголовком столбца подписей */
        fun bitsTable(labelHeader: String, rows: List<BitsRow>) {
            blocks += SubnetBlock.Bits(rows, labelHeader)
        }

        /** Двоичная запись числа */
        fun binary(text: String) {
            blocks += SubnetBlock.Binary(text, step)
        }

        /** Таблица из строк значений */
        fun grid(vararg rows: GridRow) {
            blocks += SubnetBlock.Grid(rows.toList(), step)
        }

        /**
         * Copies both lists, so the layout does not change if the builder is used again.
         */
        fun build(answer: List<String>) = SubnetLayout(blocks.toList(), captions.toList(), answer)
    }
}
