/*
 * Builds a Punnett square for a cross written as two genotype strings. Each string is parsed with
 * the parent's sex, the two must match gene by gene, and each parent is then expanded into its
 * distinct gametes. Every grid cell joins one maternal and one paternal gamete into an Offspring,
 * which gets a sex only when some gene is X-linked.
 */
package com.mitafen.privera.core.genetics

object PunnettSolver {
    fun cross(mother: String, father: String): Cross {
        val motherGenotype = GenotypeParser.parse(mother, Sex.FEMALE)
        val fatherGenotype = GenotypeParser.parse(father, Sex.MALE)
        val motherGenes = motherGenotype.genes.map { it.gene to it.onX }
        val fatherGenes = fatherGenotype.genes.map { it.gene to it.onX }
        // The pairs are compared as ordered lists, so both parents must list the same genes in the
        // same order, with the same X placement.
        if (motherGenes != fatherGenes)
            throw GenotypeError(
                "У родителей разные гены (мать: ${describe(motherGenotype)}, отец: ${describe(fatherGenotype)}): " +
                    "запишите оба генотипа по одним и тем же генам",
            )
        val motherGametes = gametes(motherGenotype)
        val fatherGametes = gametes(fatherGenotype)
        // Mother's gametes are the rows and father's are the columns, so Aa × Aa gives a 2×2 grid.
        val cells = motherGametes.map { m ->
            fatherGametes.map { f -> offspring(motherGenotype.genes, m, f) }
        }
        return Cross(motherGametes, fatherGametes, cells)
    }

    private fun describe(genotype: Genotype): String =
        if (genotype.genes.isEmpty()) "нет"
        else genotype.genes.joinToString(", ") { pair ->
            if (pair.onX) "${pair.gene} на X" else "${pair.gene}"
        }

    /** `chromosome == null`: все гены на аутосомах. */
    private fun gametes(genotype: Genotype): List<Gamete> {
        val autosomal = genotype.genes.filterNot { it.onX }
        // Starting from one empty combination lets each gene multiply the count by its distinct
        // alleles: AaBb gives 4 gametes, while AABb gives 2.
        var combos = listOf(emptyList<Pair<Char, Boolean>>())
        for (pair in autosomal) {
            val options = pair.alleles.distinct().map { pair.gene to it }
            combos = combos.flatMap { prefix -> options.map { prefix + it } }
        }
        val xGene = genotype.genes.firstOrNull { it.onX }
        if (xGene == null) return combos.map { Gamete(it, null) }
        return combos.flatMap { prefix ->
            val withX = xGene.alleles.distinct().map { allele ->
                Gamete(prefix + (xGene.gene to allele), 'X')
            }
            // The Y gamete carries only the autosomal alleles, so a father with X-linked allele A
            // yields XA and Y.
            if (genotype.sex == Sex.MALE) withX + Gamete(prefix, 'Y') else withX
        }
    }

    private fun offspring(genes: List<GenePair>, mother: Gamete, father: Gamete): Offspring {
        val pairs = genes.map { gene ->
            val fromMother = mother.alleles.first { it.first == gene.gene }.second
            // The Y gamete has no allele for X-linked genes, so a son gets a single allele, the
            // mother's.
            val fromFather = father.alleles.firstOrNull { it.first == gene.gene }?.second
            GenePair(
                gene = gene.gene,
                // По убыванию: домининта стоит первой.
                alleles = listOfNotNull(fromMother, fromFather).sortedByDescending { it },
                onX = gene.onX,
            )
        }
        // Sex is null when no gene is X-linked; otherwise the father's chromosome decides it.
        val sex = if (genes.none { it.onX }) null
        else if (father.chromosome == 'Y') Sex.MALE else Sex.FEMALE
        return Offspring(pairs, sex)
    }
}
