/*
 * Turns two parent genotype strings into a Punnett-square layout. It takes the gametes and
 * offspring grid from PunnettSolver.cross, renders every genotype as a list of pieces (plain text
 * plus superscripts), and counts genotype and phenotype classes. It also writes step formulas,
 * each paired with an explanatory note. Notes and formulas are appended in lockstep: each formula
 * stores the current notes count, which is the 1-based position of the note added just before it.
 * If any gene is X-linked, every ratio is split into daughters and sons.
 */
package com.mitafen.privera.core.genetics

import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/**
 * Собирает раскладку решётки Пеннета (см. [PunnettLayout]): гаметы родителей,
 * генотипы потомков в решётке, расщепление по генотипу и фенотипу с долями и %,
 * а также пошаговые строки формул с подписями.
 */
object PunnettBuilder {
    /** Собирает раскладку либо возвращает понятную ученику причину отказа. */
    fun build(mother: String, father: String, incomplete: Set<Char> = emptySet()): PunnettResult {
        // A GenotypeError from the cross is returned as a Problem carrying its message, or an
        // empty string when the message is null.
        val cross = try {
            PunnettSolver.cross(mother, father)
        } catch (e: GenotypeError) {
            return PunnettResult.Problem(e.message.orEmpty())
        }
        val motherGenes = GenotypeParser.parse(mother, Sex.FEMALE)
        val fatherGenes = GenotypeParser.parse(father, Sex.MALE)
        // The gene list is taken from the first cell only; everything below treats all offspring
        // as carrying the same genes in the same order.
        val genes = cross.cells.first().first().genes
        // The letters passed in are uppercased before matching, so gene letters must be stored
        // uppercase to be recognised as incompletely dominant.
        val incompleteGenes = genes.map { it.gene }
            .filter { gene -> gene in incomplete.map { it.uppercaseChar() } }
            .toSet()
        // A single X-linked gene is enough to split all ratios and notes by sex.
        val sexLinked = genes.any { it.onX }
        // Гены, лежащие в X-хромосоме: их аллели пишутся надстрочно при X.
        val xGenes = genes.filter { it.onX }.map { it.gene }.toSet()
        val motherGametes = cross.motherGametes.map { it.toLabel(xGenes) }
        val fatherGametes = cross.fatherGametes.map { it.toLabel(xGenes) }
        val genotypeGrid = cross.cells.map { row -> row.map { it.genotypeLabel() } }
        val offspring = cross.cells.flatten()
        val genotypeRatios = ratios(offspring, sexLinked, { it.genotypeLabel() }, { it.genotypeKey() })
        val phenotypeRatios = ratios(
            offspring, sexLinked, { it.phenotypeLabel(incompleteGenes) },
            { it.phenotypeKey(incompleteGenes) },
        )
        val formulas = mutableListOf<FormulaLine>()
        val notes = mutableListOf<String>()

        // The cross counts as dihybrid as soon as more than one gene is present.
        notes += gameteNote("матери", dihybrid = genes.size > 1, sexLinked = sexLinked, father = false)
        // notes.size is 1 here, so this formula points at the mother's gamete note; the father's
        // formula below gets 2.
        formulas += FormulaLine(gametesFormula(parentFormula(motherGenes), motherGametes), notes.size)
        notes += gameteNote("отца", dihybrid = genes.size > 1, sexLinked = sexLinked, father = true)
        formulas += FormulaLine(gametesFormula(parentFormula(fatherGenes), fatherGametes), notes.size)

        notes += "Решётка Пеннета: гаметы матери записаны по строкам, отца — по столбцам; " +
            "в клетку вписывают генотип потомка — сочетание гамет, встретившихся при оплодотворении."
        // One formula per mother gamete (grid row); all of them share the Punnett-square note
        // appended just above.
        cross.cells.indices.forEach { r ->
            formulas += FormulaLine(
                crossFormula(motherGametes[r], fatherGametes, genotypeGrid[r]), notes.size,
            )
        }
        notes += "Расщепление по генотипу: считаем потомков каждого генотипа" +
            if (sexLinked) " отдельно у дочерей и у сыновей." else "."
        // Genotype rows show only the reduced ratio; the phenotype rows below also show
        // percentages.
        formulas += ratioFormulas(genotypeRatios, showPercent = false).map { FormulaLine(it, notes.size) }
        notes += buildString {
            append("Расщепление по фенотипу: ")
            append(
                if (incompleteGenes.isEmpty())
                    "доминантный признак проявляется и у гомозигот, и у гетерозигот, поэтому " +
                        "классов фенотипа меньше, чем генотипов"
                else "при неполном доминировании гетерозигота отличается от обеих гомозигот, " +
                    "поэтому у такого гена фенотип совпадает с генотипом",
            )
            append(if (sexLinked) "; доли считаем отдельно по полу потомков." else ".")
        }
        formulas += ratioFormulas(phenotypeRatios, showPercent = true).map { FormulaLine(it, notes.size) }
        return PunnettResult.Done(
            PunnettLayout(motherGametes, fatherGametes, genotypeGrid, genotypeRatios,
                phenotypeRatios, formulas, notes),
        )
    }

    private fun gameteNote(
        who: String,
        dihybrid: Boolean,
        sexLinked: Boolean,
        father: Boolean,
    ) = buildString {
        append("Гаметы $who (закон чистоты гамет): в каждую гамету попадает один аллель из пары")
        if (dihybrid)
            append("; гены лежат в разных хромосомах и комбинируются независимо, " +
                "поэтому берём все сочетания аллелей")
        if (sexLinked)
            append(
                if (father) "; отец XY — половина гамет несёт X-хромосому, половина — Y, " +
                    "а в Y-хромосоме этого гена нет"
                else "; мать XX — все её гаметы несут X-хромосому",
            )
        append('.')
    }

    /** Генотип родителя, двоеточие и его гаметы через запятую. */
    private fun gametesFormula(parent: List<Piece>, gametes: List<List<Piece>>) =
        merge(parent + Piece.Plain(": ") + gametes.joinLabels(", "))

    /** Строка решётки: гамета матери с каждой гаметой отца и получившийся генотип. */
    private fun crossFormula(
        motherGamete: List<Piece>,
        fatherGametes: List<List<Piece>>,
        cells: List<List<Piece>>,
    ): List<Piece> = merge(buildList {
        cells.forEachIndexed { c, cell ->
            if (c > 0) add(Piece.Plain("; "))
            addAll(motherGamete)
            add(Piece.Plain(" + "))
            addAll(fatherGametes[c])
            add(Piece.Plain(" = "))
            addAll(cell)
        }
    })

    /** Строка расщепления для каждого пола: классы, их отношение и, при необходимости, проценты. */
    private fun ratioFormulas(rows: List<RatioRow>, showPercent: Boolean): List<List<Piece>> =
        rows.groupBy { it.sex }.map { (sex, part) ->
            val divisor = part.map { it.count }.reduce { a, b -> gcd(a, b) }
            buildList {
                when (sex) {
                    Sex.FEMALE -> add(Piece.Plain("Дочери: "))
                    Sex.MALE -> add(Piece.Plain("Сыновья: "))
                    // A null sex means the cross is not sex-linked, so the line gets no
                    // daughters/sons prefix.
                    null -> {}
                }
                addAll(part.map { it.label }.joinLabels(" : "))
                add(Piece.Plain(" = " + part.joinToString(" : ") { (it.count / divisor).toString() }))
                // Each percentage is taken against its row's total, which is the size of that sex
                // group rather than of all offspring.
                if (showPercent) add(Piece.Plain(" (" + part.joinToString(" : ") { percent(it.count, it.total) } + ")"))
            }.let(::merge)
        }

    /**
     * Euclid's algorithm: gcd(2, 4) → gcd(4, 2) → gcd(2, 0) = 2.
     */
    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

    /** Доля в процентах с точностью до сотых, без хвостовых нулей и с запятой: 12,5%, 25%. */
    private fun percent(count: Int, total: Int): String {
        // The value is in hundredths of a percent, rounded half-to-even by rint. For example, 1 of
        // 8 gives 1250, so whole = 12 and frac = "50", trimmed to "5", giving "12,5%".
        val value = Math.rint(count * 10000.0 / total).toLong()
        val whole = value / 100
        // padStart keeps a leading zero, so 1205 yields "05" and prints "12,05%". An exact 25%
        // gives "00", which trims to "" and prints just "25%".
        val frac = (value % 100).toString().padStart(2, '0').trimEnd('0')
        return (if (frac.isEmpty()) whole.toString() else "$whole,$frac") + "%"
    }

    /** Генотип родителя: аутосомные пары, затем X-аллели и, у отца с X-сцепленным геном, Y. */
    private fun parentFormula(genes: Genotype): List<Piece> = merge(buildList {
        // Autosomal pairs are written first and X-linked genes after them, the same order
        // genotypeLabel uses for offspring.
        genes.genes.filterNot { it.onX }.forEach { add(Piece.Plain(it.alleleLetters())) }
        genes.genes.filter { it.onX }.forEach { addAll(it.xPieces()) }
        // Y is written only for a father who has at least one X-linked gene.
        if (genes.sex == Sex.MALE && genes.genes.any { it.onX }) add(Piece.Plain("Y"))
    })

    /**
     * A true allele is dominant and written uppercase; a false one is written lowercase, e.g.
     * [true, false] → "Aa".
     */
    private fun GenePair.alleleLetters() =
        alleles.joinToString("") { if (it) gene.toString() else gene.toString().lowercase() }

    /** Кусочки формулы для X-аллелей с надстрочным буквенным обозначением. */
    private fun GenePair.xPieces(): List<Piece> = alleles.flatMap { a ->
        listOf(Piece.Plain("X"), Piece.Sup(letter(gene, a)))
    }

    private fun letter(gene: Char, dom: Boolean) =
        if (dom) gene.toString() else gene.toString().lowercase()

    /** Гамета: аутосомные гены строчными/заглавными буквами, X с надстрочным аллелем, для Y — «Y». */
    private fun Gamete.toLabel(xGenes: Set<Char>): List<Piece> = merge(buildList {
        // For an X-linked gene the allele becomes a superscript on X; otherwise the gamete shows a
        // bare letter.
        alleles.forEach { (gene, dom) ->
            if (gene in xGenes) {
                add(Piece.Plain("X"))
                add(Piece.Sup(letter(gene, dom)))
            } else add(Piece.Plain(letter(gene, dom)))
        }
        // A gamete whose chromosome is 'Y' is closed with a plain "Y".
        if (chromosome == 'Y') add(Piece.Plain("Y"))
    })

    private fun Offspring.genotypeLabel(): List<Piece> = merge(buildList {
        genes.filterNot { it.onX }.forEach { add(Piece.Plain(it.alleleLetters())) }
        genes.filter { it.onX }.forEach { addAll(it.xPieces()) }
        if (sex == Sex.MALE) add(Piece.Plain("Y"))
    })

    private fun Offspring.phenotypeLabel(incompleteGenes: Set<Char>): List<Piece> = merge(buildList {
        genes.filterNot { it.onX }.forEach { pair ->
            val label = if (pair.gene in incompleteGenes || pair.alleles.none { it })
                pair.alleleLetters() else "${pair.gene}_"
            add(Piece.Plain(label))
        }
        genes.filter { it.onX }.forEach { pair ->
            if (pair.gene !in incompleteGenes && pair.alleles.size == 2 && pair.alleles.any { it }) {
                add(Piece.Plain("X"))
                add(Piece.Sup(pair.gene.toString()))
                add(Piece.Plain("_"))
            } else addAll(pair.xPieces())
        }
        if (sex == Sex.MALE) add(Piece.Plain("Y"))
    })

    /**
     * Negating the dominant-allele count sorts classes with more dominant alleles first: AA (-2),
     * Aa (-1), aa (0).
     */
    private fun Offspring.genotypeKey() = genes.map { -it.alleles.count { a -> a } }
    /**
     * Completely dominant genes map to 0 if dominant and 1 if recessive, and come first in the
     * key. Incompletely dominant genes follow, using the same negated count as genotypeKey.
     */
    private fun Offspring.phenotypeKey(incompleteGenes: Set<Char>): List<Int> =
        genes.filter { it.gene !in incompleteGenes }.map { if (it.alleles.any { a -> a }) 0 else 1 } +
            genes.filter { it.gene in incompleteGenes }.map { -it.alleles.count { a -> a } }

    /** Группирует потомков (по полу, если ген сцеплен с X) по подписи и сортирует классы по ключу. */
    private fun ratios(
        offspring: List<Offspring>,
        sexLinked: Boolean,
        label: (Offspring) -> List<Piece>,
        key: (Offspring) -> List<Int>,
    ): List<RatioRow> {
        // Without sex linkage the single group is null, so only offspring whose sex is null are
        // counted.
        val sexes = if (sexLinked) listOf(Sex.FEMALE, Sex.MALE) else listOf(null)
        return sexes.flatMap { sex ->
            val part = offspring.filter { it.sex == sex }
            // Classes are grouped by the joined text of their pieces, so two labels differing only
            // in which pieces are superscript fall into one class.
            part.groupBy { label(it).joinToString("") { p -> p.text } }.values
                .sortedWith(compareKeys(key))
                .map { group ->
                    RatioRow(label(group.first()), group.size, part.size, sex)
                }
        }
    }

    /** Сравнивает группы по ключам их первых потомков поэлементно, до первого различия. */
    private fun compareKeys(key: (Offspring) -> List<Int>) = Comparator<List<Offspring>> { a, b ->
        val x = key(a.first())
        val y = key(b.first())
        // Keys are compared position by position over the first key's length. Groups with equal
        // keys compare as 0, and the stable sort then keeps their first-seen order.
        x.indices.map { x[it].compareTo(y[it]) }.firstOrNull { it != 0 } ?: 0
    }

    /** Соединяет подписи через разделитель, не сливая их куски. */
    private fun List<List<Piece>>.joinLabels(separator: String): List<Piece> = buildList {
        // Pieces are concatenated without merging; callers pass the result through merge
        // afterwards.
        this@joinLabels.forEachIndexed { i, part ->
            if (i > 0) add(Piece.Plain(separator))
            addAll(part)
        }
    }

    /** Сливает соседние обычные куски, чтобы не плодить их там, где надстрочных нет. */
    private fun merge(pieces: List<Piece>): List<Piece> = buildList {
        for (piece in pieces) {
            val last = lastOrNull()
            // Adjacent plain pieces are fused, e.g. Plain("X"), Sup("a"), Plain("a"), Plain("Y")
            // becomes X, a, "aY", while superscripts stay separate.
            if (piece is Piece.Plain && last is Piece.Plain) set(lastIndex, Piece.Plain(last.text + piece.text))
            else add(piece)
        }
    }
}
