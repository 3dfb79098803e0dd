/*
 * Drives the biology and informatics tools' stores from the app's presentation module and checks
 * each result right after dispatch. It then tests solver rules by direct calls: gamete counts,
 * stop codons, operator precedence, volume units, and the validity checks for prefix codes and
 * subnet masks. Pieces are flattened to plain text, so formatting is not compared.
 */
package com.mitafen.privera.tools

import com.mitafen.privera.core.fano.FanoInput
import com.mitafen.privera.core.fano.FanoMode
import com.mitafen.privera.core.fano.FanoResult
import com.mitafen.privera.core.fano.FanoSolver
import com.mitafen.privera.core.genetics.PunnettBuilder
import com.mitafen.privera.core.genetics.PunnettResult
import com.mitafen.privera.core.infovolume.InfoField
import com.mitafen.privera.core.infovolume.InfoInput
import com.mitafen.privera.core.infovolume.InfoMode
import com.mitafen.privera.core.infovolume.InfoResult
import com.mitafen.privera.core.infovolume.InfoUnit
import com.mitafen.privera.core.infovolume.InfoVolumeSolver
import com.mitafen.privera.core.logic.TruthResult
import com.mitafen.privera.core.logic.TruthTableBuilder
import com.mitafen.privera.core.protein.GeneticCode
import com.mitafen.privera.core.protein.ProteinInput
import com.mitafen.privera.core.protein.ProteinResult
import com.mitafen.privera.core.protein.ProteinSolver
import com.mitafen.privera.core.radix.RadixConverter
import com.mitafen.privera.core.radix.RadixResult
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.core.subnet.SubnetMode
import com.mitafen.privera.core.subnet.SubnetResult
import com.mitafen.privera.core.subnet.SubnetSolver
import com.mitafen.privera.feature.fano.presentation.FanoContract
import com.mitafen.privera.feature.fano.presentation.FanoStore
import com.mitafen.privera.feature.infovolume.presentation.InfoVolumeStore
import com.mitafen.privera.feature.protein.presentation.ProteinContract
import com.mitafen.privera.feature.protein.presentation.ProteinStore
import com.mitafen.privera.feature.punnett.presentation.PunnettContract
import com.mitafen.privera.feature.punnett.presentation.PunnettStore
import com.mitafen.privera.feature.radix.presentation.RadixContract
import com.mitafen.privera.feature.radix.presentation.RadixStore
import com.mitafen.privera.feature.subnet.presentation.SubnetStore
import com.mitafen.privera.feature.truth.presentation.TruthContract
import com.mitafen.privera.feature.truth.presentation.TruthStore
import com.mitafen.privera.di.presentationModule
import org.koin.dsl.koinApplication
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** Biology and informatics tools (issue 14): each job through its store, then the rules. */
class ScienceToolsTest {

    /** Stores come from the app's own module, as the screens get them. */
    private val koin = koinApplication { modules(presentationModule) }.koin

    private fun text(pieces: List<Piece>) = pieces.joinToString("") { it.text }

    @Test
    fun punnettMonohybridAndXLinkedCrosses() {
        val store = koin.get<PunnettStore>()
        store.dispatch(PunnettContract.Intent.SetMother("Aa"))
        store.dispatch(PunnettContract.Intent.SetFather("Aa"))
        val layout = assertIs<PunnettResult.Done>(store.state.value.result).layout
        // Aa × Aa gives gametes A and a from each parent, so the grid holds AA once, Aa twice and
        // aa once. Dominance then makes the phenotypes 3:1.
        assertEquals(listOf("AA" to 1, "Aa" to 2, "aa" to 1), layout.genotypes.map { text(it.label) to it.count })
        assertEquals(listOf(3, 1), layout.phenotypes.map { it.count })
        val x = assertIs<PunnettResult.Done>(PunnettBuilder.build("XAXa", "XaY")).layout
        // With X-linked alleles every genotype carries a sex.
        assertEquals(true, x.genotypes.all { it.sex != null })
    }

    @Test
    fun proteinFromDnaAndRefusedLetter() {
        val store = koin.get<ProteinStore>()
        // The chain reads in triplets АТГ ГЦА ААГ ТТЦ ТГГ. On the mRNA Т becomes У, so АТГ turns
        // into АУГ for Мет and ТГГ into УГГ for Трп.
        store.dispatch(ProteinContract.Intent.SetChain("АТГГЦАААГТТЦТГГ"))
        val answer = assertIs<ProteinResult.Done>(store.state.value.result).layout.answer.joinToString("; ")
        listOf("АУГ", "Мет", "Трп").forEach { assertContains(answer, it) }
        // Х is not a nucleotide letter, so the chain is refused.
        store.dispatch(ProteinContract.Intent.SetChain("АТХ"))
        assertIs<ProteinResult.Problem>(store.state.value.result)
    }

    @Test
    fun radixConvertsAndRefusesBigDigit() {
        val store = koin.get<RadixStore>()
        // 156 = 128 + 16 + 8 + 4, which is 10011100 in binary.
        store.dispatch(RadixContract.Intent.SetNumber("156"))
        assertContains(text(assertIs<RadixResult.Done>(store.state.value.result).layout.answer), "10011100")
        // In base 16, 156 = 9·16 + 12, written 9C.
        store.dispatch(RadixContract.Intent.SetTo(16))
        assertContains(text(assertIs<RadixResult.Done>(store.state.value.result).layout.answer), "9C")
        // A digit at or above the base is refused: 2 and 9 in base 2, and G in base 16.
        assertIs<RadixResult.Problem>(RadixConverter.convert("129", 2, 10))
        assertIs<RadixResult.Problem>(RadixConverter.convert("1G", 16, 10))
    }

    @Test
    fun truthTableColumnByColumn() {
        val store = koin.get<TruthStore>()
        store.dispatch(TruthContract.Intent.SetExpression("¬A ∨ B"))
        val table = assertIs<TruthResult.Done>(store.state.value.result).table
        assertEquals(listOf("A", "B", "¬A", "¬A ∨ B"), table.columns.map { it.header })
        // The values fit rows ordered 00, 01, 10, 11 for A and B: ¬A ∨ B is false only when A is
        // true and B is false.
        assertEquals(listOf(true, true, false, true), table.columns.last().values)
    }

    @Test
    fun infoVolumeOfAText() {
        val answer = assertIs<InfoResult.Done>(koin.get<InfoVolumeStore>().state.value.result).layout.answer.joinToString("; ")
        // Read before any dispatch, so 160 comes from the store's starting text task.
        assertContains(answer, "160")
    }

    @Test
    fun fanoCodesGetNewShortestCodesAndConflictsAreShown() {
        val store = koin.get<FanoStore>()
        // The starting codes solve, but 00 begins 001, which breaks the prefix condition.
        assertIs<FanoResult.Done>(store.state.value.result)
        store.dispatch(FanoContract.Intent.SetCodes("А 00, Б 001, В 011"))
        assertIs<FanoResult.Problem>(store.state.value.result)
    }

    @Test
    fun subnetNetworkAndHosts() {
        val answer = assertIs<SubnetResult.Done>(koin.get<SubnetStore>().state.value.result).layout.answer.joinToString("; ")
        // For the starting input, 4094 = 2¹² − 2 hosts: 12 host bits, less the network and
        // broadcast addresses.
        assertContains(answer, "111.81.208.0")
        assertContains(answer, "4094")
        // 300 does not fit an octet, which holds 0 to 255.
        assertIs<SubnetResult.Problem>(SubnetSolver.solve(SubnetMode.MASK, "111.81.300.27", "255.255.240.0"))
    }

    @Test
    fun rules() {
        // gamete sets: a dihybrid heterozygote gives four kinds of gametes
        assertEquals(4, assertIs<PunnettResult.Done>(PunnettBuilder.build("AaBb", "aabb")).layout.motherGametes.size)
        // codon table and stop codons
        assertEquals("Мет", GeneticCode.acid("АУГ"))
        // Each of the three stop codons maps to the STOP marker, not to an amino acid.
        listOf("УАА", "УАГ", "УГА").forEach { assertEquals(GeneticCode.STOP, GeneticCode.acid(it)) }
        // operator precedence: ∧ before ∨, so A ∨ B ∧ C is A ∨ (B ∧ C)
        val precedence = assertIs<TruthResult.Done>(TruthTableBuilder.build("A ∨ B ∧ C")).table
        assertEquals(
            assertIs<TruthResult.Done>(TruthTableBuilder.build("A ∨ (B ∧ C)")).table.columns.last().values,
            precedence.columns.last().values,
        )
        // volume units: 1 Mbyte is 1024 Kbytes
        val volume = InfoVolumeSolver.solve(
            InfoMode.TEXT, InfoInput(count = "1024 · 1024", depth = "8", volumeUnit = InfoUnit.MB),
        )
        // 1024 · 1024 characters at 8 bits each make 2²⁰ bytes, which is 1024 Kbytes, or 1 Mbyte.
        assertContains(assertIs<InfoResult.Done>(volume).layout.answer.joinToString(), "1 Мбайт")
        // A count of 1,5 is not a whole number of characters, and the Problem points at the COUNT
        // field.
        assertEquals(
            InfoField.COUNT,
            assertIs<InfoResult.Problem>(InfoVolumeSolver.solve(InfoMode.TEXT, InfoInput(count = "1,5", depth = "8"))).field,
        )
        // prefix check: a code that begins another breaks the Fano condition
        assertIs<FanoResult.Problem>(FanoSolver.solve(FanoMode.NEW, FanoInput("А 0, Б 01", "1")))
        // mask validity: ones must come first
        assertIs<SubnetResult.Problem>(SubnetSolver.solve(SubnetMode.MASK, "10.0.0.1", "255.0.255.0"))
        assertIs<SubnetResult.Problem>(SubnetSolver.solve(SubnetMode.MASK, "10.0.0.1", "255.255.250.0"))
    }
}
