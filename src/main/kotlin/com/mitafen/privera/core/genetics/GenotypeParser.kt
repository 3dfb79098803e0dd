/*
 * Parses a typed genotype into a Genotype for a given sex, and every rejection is a GenotypeError
 * carrying a user-facing message. parse first normalises the letters and splits them into loose
 * autosomal letters and runs that start at each X or Y. It then checks the chromosome counts
 * through checkSexChromosomes and limits the input to two genes. Finally it groups the alleles
 * into GenePair values with dominant alleles first. The object holds no mutable state, so calls
 * are independent.
 */
package com.mitafen.privera.core.genetics

/**
 * Разбирает генотип в доменную модель ([Genotype]) — и это и есть валидация: каждая ошибка
 * выбрасывается как [GenotypeError] с понятным сообщением.
 *
 * Грамматика — аутосомные гены парами аллелей и половые хромосомы X/Y, за каждой X следует
 * буква гена: `Aa` · `XAXa` · `XAXa Bb` · `AaXAY` · `XaY`.
 */
object GenotypeParser {

    fun parse(text: String, sex: Sex): Genotype {
        // Пробелы игнорируются; кириллические буквы-двойники заменяются латинскими.
        val letters = text.filterNot(Char::isWhitespace).map(::toLatin)
        if (letters.isEmpty()) throw GenotypeError("Введите генотип, например Aa или XAXa")

        letters.firstOrNull { it !in 'A'..'Z' && it !in 'a'..'z' }?.let {
            throw GenotypeError("Недопустимый символ «$it»: генотип записывают латинскими буквами")
        }
        // Uppercase X and Y always open a chromosome, so a lowercase x or y could only be a gene
        // letter, and that is refused.
        if (letters.any { it == 'x' || it == 'y' }) {
            throw GenotypeError("Буквы X и Y обозначают половые хромосомы и пишутся заглавными; " +
                "ген обозначьте другой буквой")
        }

        val autosomal = mutableListOf<Char>()
        val chromosomes = mutableListOf<Pair<Char, String>>()
        var i = 0
        // For example, AaXBXb gives autosomal [A, a] and chromosomes (X, "B") and (X, "b"). A run
        // stops at the next X or Y or at the end of the input.
        while (i < letters.size) {
            when (val c = letters[i]) {
                'X', 'Y' -> { // X или Y открывает хромосому; её буквы идут до следующей X/Y
                    var j = i + 1
                    while (j < letters.size && letters[j] != 'X' && letters[j] != 'Y') j++
                    chromosomes += c to letters.subList(i + 1, j).joinToString("")
                    i = j
                }
                else -> { autosomal += c; i++ }
            }
        }

        var xChromosomes = 0
        var yChromosomes = 0
        val xLetters = mutableListOf<Char>()
        chromosomes.forEachIndexed { index, (chromosome, run) ->
            val autosomalTail = if (chromosome == 'X') run.drop(1) else run
            when (chromosome) {
                'X' -> {
                    if (run.isEmpty()) throw GenotypeError("Укажите ген после X, например XA")
                    xLetters += run.first()
                    xChromosomes++
                }
                else -> yChromosomes++
            }
            if (autosomalTail.isNotEmpty()) {
                when {
                    // Extra letters are accepted only after the final chromosome and only as
                    // complete pairs. For example, in XAXaBb the last run "aBb" leaves "Bb", which
                    // becomes autosomal.
                    index == chromosomes.lastIndex && autosomalTail.isWholePairs() ->
                        autosomal += autosomalTail.toList()
                    chromosome == 'Y' -> throw GenotypeError(
                        "Гены в Y-хромосоме инструмент не считает: после Y букв быть не должно")
                    index == chromosomes.lastIndex -> throw GenotypeError(
                        "После X осталась одна буква автосомного гена: его аллели записывают парой, " +
                        "например AaXBXb. Два гена в одной X-хромосоме — сцепленное наследование, " +
                        "такую задачу решают по статье")
                    else -> throw GenotypeError(
                        "Два гена в одной X-хромосоме — сцепленное наследование, такую задачу " +
                        "решают по статье. Автосомные гены пишут парами: AaXBXb")
                }
            }
        }
        // Sex-chromosome counts are checked before gene counts, so a wrong XX or XY shape is
        // reported first.
        checkSexChromosomes(xChromosomes, yChromosomes, sex)

        val autosomalLetters = autosomal.map(Char::uppercaseChar).distinct().sorted()
        val xGeneLetters = xLetters.map(Char::uppercaseChar).distinct().sorted()
        // Autosomal and X-linked letters are counted together, so AaBbXC fails with three genes.
        if ((autosomalLetters + xGeneLetters).distinct().size > 2) {
            throw GenotypeError("Инструмент считает не больше двух генов")
        }
        if (autosomalLetters.any { it in xGeneLetters }) {
            throw GenotypeError("Ген в X-хромосоме и автосомный ген обозначьте разными буквами")
        }

        val pairs = mutableListOf<GenePair>()
        for (letter in autosomalLetters) {
            // Alleles are matched case-insensitively. A gene seen once, as in Aab, or three times
            // is rejected.
            val alleles = autosomal.filter { it.uppercaseChar() == letter }
            if (alleles.size != 2) {
                throw GenotypeError("Аллели гена $letter записывают парой: " +
                    "$letter$letter, $letter${letter.lowercaseChar()} или " +
                    "${letter.lowercaseChar()}${letter.lowercaseChar()}")
            }
            pairs += GenePair(letter, alleles.dominantFirst(), onX = false)
        }
        if (xLetters.isNotEmpty()) {
            // A mother lists one allele per X and a father only one. For example, XaY yields
            // xLetters [a].
            val expectedCopies = if (sex == Sex.FEMALE) 2 else 1
            if (xGeneLetters.size != 1 || xLetters.size != expectedCopies) {
                throw GenotypeError("Аллели гена в двух X-хромосомах записывают парой одной " +
                    "буквы, например XAXa")
            }
            pairs += GenePair(xGeneLetters.single(), xLetters.dominantFirst(), onX = true)
        }
        return Genotype(pairs, sex)
    }

    private fun checkSexChromosomes(xChromosomes: Int, yChromosomes: Int, sex: Sex) {
        // A genotype with no sex chromosomes is purely autosomal and is accepted for either sex.
        if (xChromosomes == 0 && yChromosomes == 0) return
        when (sex) {
            Sex.FEMALE ->
                if (xChromosomes != 2 || yChromosomes != 0) {
                    throw GenotypeError("У матери две X-хромосомы: пишите XX, например XAXa")
                }
            Sex.MALE ->
                if (xChromosomes != 1 || yChromosomes != 1) {
                    throw GenotypeError("У отца хромосомы XY: пишите, например, XaY")
                }
        }
    }

    /** Каждый ген (без учёта регистра) встречается ровно двумя аллелями: Aa, AaBb. */
    private fun String.isWholePairs(): Boolean =
        groupingBy(Char::uppercaseChar).eachCount().values.all { it == 2 }

    /** Аллели как признаки доминантности (заглавная — доминантная), доминантные первыми. */
    private fun List<Char>.dominantFirst(): List<Boolean> =
        map(Char::isUpperCase).sortedByDescending { it }

    /**
     * The two strings are aligned by index, so each character here maps to the character at the
     * same position in LATIN.
     */
    private const val CYRILLIC = "АВЕКМНОРСТУХавекмнорстух"
    private const val LATIN = "ABEKMHOPCTYXabekmhopctyx"

    private fun toLatin(c: Char): Char {
        // indexOf returns -1 for a character not in the table, and that character is returned
        // unchanged.
        val i = CYRILLIC.indexOf(c)
        return if (i >= 0) LATIN[i] else c
    }
}
