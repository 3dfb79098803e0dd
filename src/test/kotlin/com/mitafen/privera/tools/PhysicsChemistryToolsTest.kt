/*
 * Drives the physics and chemistry tools' stores, taken from the app's presentation module, with
 * intents. It checks the result each store holds right after dispatch, and adds a few direct calls
 * to the formula parser and the solubility table. Answers are compared as flattened text that
 * marks subscripts and superscripts, so both the values and their typesetting are checked.
 */
package com.mitafen.privera.tools

import com.mitafen.privera.core.chem.FormulaParser
import com.mitafen.privera.core.chem.MolarResult
import com.mitafen.privera.core.chem.Solubility
import com.mitafen.privera.core.chem.SolubilityTable
import com.mitafen.privera.core.circuit.CircuitResult
import com.mitafen.privera.core.ionic.IonicResult
import com.mitafen.privera.core.lens.LensResult
import com.mitafen.privera.core.reaction.ReactionResult
import com.mitafen.privera.core.redox.RedoxResult
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.core.units.UnitsResult
import com.mitafen.privera.di.presentationModule
import com.mitafen.privera.feature.circuit.CircuitPreset
import com.mitafen.privera.feature.circuit.presentation.CircuitContract
import com.mitafen.privera.feature.circuit.presentation.CircuitStore
import com.mitafen.privera.feature.ionic.presentation.IonicContract
import com.mitafen.privera.feature.ionic.presentation.IonicStore
import com.mitafen.privera.feature.lens.presentation.LensContract
import com.mitafen.privera.feature.lens.presentation.LensStore
import com.mitafen.privera.feature.molar.presentation.MolarContract
import com.mitafen.privera.feature.molar.presentation.MolarStore
import com.mitafen.privera.feature.reaction.presentation.ReactionContract
import com.mitafen.privera.feature.reaction.presentation.ReactionStore
import com.mitafen.privera.feature.redox.presentation.RedoxContract
import com.mitafen.privera.feature.redox.presentation.RedoxStore
import com.mitafen.privera.feature.solubility.presentation.SolubilityContract
import com.mitafen.privera.feature.solubility.presentation.SolubilityStore
import com.mitafen.privera.feature.units.presentation.UnitsContract
import com.mitafen.privera.feature.units.presentation.UnitsStore
import org.koin.dsl.koinApplication
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

/** Physics and chemistry tools (issue 13): each job through its store, then the rules. */
class PhysicsChemistryToolsTest {

    /**
     * Each test instance builds its own Koin application from the same module the screens use.
     */
    private val koin = koinApplication { modules(presentationModule) }.koin

    /** Sub- and superscripts marked, so 2H₂ reads "2H_2" and Ba²⁺ "Ba^2+". */
    private fun text(pieces: List<Piece>) = pieces.joinToString("") {
        when (it) {
            is Piece.Sub -> "_" + it.text
            is Piece.Sup -> "^" + it.text
            is Piece.Plain -> it.text
        }
    }

    @Test
    fun unitsConvertLengthAndTemperature() {
        val store = koin.get<UnitsStore>()
        store.dispatch(UnitsContract.Intent.Open("length"))
        // The value is typed with a decimal comma: 2.5 km × 1000 = 2500 m.
        store.dispatch(UnitsContract.Intent.SetValue("2,5"))
        assertEquals("2,5 км = 2500 м", text(assertIs<UnitsResult.Done>(store.state.value.result).layout.answer))
        // Swap exchanges the two units but keeps the number, so 2.5 m ÷ 1000 = 0.0025 km.
        store.dispatch(UnitsContract.Intent.Swap)
        assertEquals("2,5 м = 0,0025 км", text(assertIs<UnitsResult.Done>(store.state.value.result).layout.answer))
        // The program's school scale: T = t + 273, as its physics article writes it.
        store.dispatch(UnitsContract.Intent.SetQuantity("temperature"))
        store.dispatch(UnitsContract.Intent.SetValue("100"))
        assertEquals("100 °C = 373 К", text(assertIs<UnitsResult.Done>(store.state.value.result).layout.answer))
        // On this scale −300 + 273 = −27 К, a negative absolute temperature, and the store answers
        // with a Problem.
        store.dispatch(UnitsContract.Intent.SetValue("-300"))
        assertIs<UnitsResult.Problem>(store.state.value.result)
        // Text that isn't a number is echoed back after the message.
        store.dispatch(UnitsContract.Intent.SetValue("abc"))
        assertEquals("Не число: abc", assertIs<UnitsResult.Problem>(store.state.value.result).message)
    }

    @Test
    fun lensGivesImageAndDragMovesObject() {
        val store = koin.get<LensStore>()
        store.dispatch(LensContract.Intent.SetFocus("10"))
        store.dispatch(LensContract.Intent.SetDistance("15"))
        // 1/F = 1/d + 1/f gives 1/f = 1/10 − 1/15 = 1/30, so f = 30 cm, and Γ = f/d = 30/15 = 2.
        val layout = assertIs<LensResult.Done>(store.state.value.result).layout
        assertEquals(listOf("f = 30 см", "Γ = 2"), layout.answer.take(2))
        assertEquals(3, layout.scene.rays.size)
        // Near 2F the dragged object snaps there.
        store.dispatch(LensContract.Intent.Drag(-20.3))
        assertEquals("20", store.state.value.input.distance)
        // At d = F = 10, 1/f = 1/10 − 1/10 = 0, and the first answer line says there is no image.
        store.dispatch(LensContract.Intent.SetDistance("10"))
        assertEquals("Изображения нет", assertIs<LensResult.Done>(store.state.value.result).layout.answer.first())
        // A zero focus is refused with a Problem that points at field index 1.
        store.dispatch(LensContract.Intent.SetFocus("0"))
        assertEquals(1, assertIs<LensResult.Problem>(store.state.value.result).field)
    }

    @Test
    fun circuitMixedPresetGivesEveryResistor() {
        val store = koin.get<CircuitStore>()
        store.dispatch(CircuitContract.Intent.Open(CircuitPreset.MIXED.name))
        val layout = assertIs<CircuitResult.Done>(store.state.value.result).layout
        // Currents and voltages give R_1 = 6/3 = 2 Ω, R_2 = 6/1 = 6 Ω and R_3 = 6/2 = 3 Ω. R_2 and
        // R_3 in parallel make 6·3/(6+3) = 2 Ω, which with R_1 gives the total of 4 Ω. Each power
        // is U·I: 18, 6 and 12.
        assertEquals(
            listOf("R_1 3 6 18", "R_2 1 6 6", "R_3 2 6 12"),
            layout.rows.map { "${text(it.name)} ${it.current} ${it.voltage} ${it.power}" },
        )
        assertEquals("4", layout.total.resistance)
        // A resistor at index 1 set to 0 Ω turns the result into a Problem.
        store.dispatch(CircuitContract.Intent.SetOhms(1, "0"))
        assertIs<CircuitResult.Problem>(store.state.value.result)
    }

    @Test
    fun circuitReducesSeriesAndParallel() {
        val store = koin.get<CircuitStore>()
        store.dispatch(CircuitContract.Intent.Preset(CircuitPreset.SERIES))
        var total = assertIs<CircuitResult.Done>(store.state.value.result).layout.total
        // In series the resistances add, and in parallel their reciprocals add; the totals 10 and
        // 2 come from the presets' own values.
        assertEquals("10 2", "${total.resistance} ${total.current}")
        store.dispatch(CircuitContract.Intent.Preset(CircuitPreset.PARALLEL))
        total = assertIs<CircuitResult.Done>(store.state.value.result).layout.total
        assertEquals("2 6", "${total.resistance} ${total.current}")
        // A third resistor beside the two, with no value yet, stops the sum.
        store.dispatch(CircuitContract.Intent.Select(1))
        store.dispatch(CircuitContract.Intent.AddParallel)
        assertIs<CircuitResult.Problem>(store.state.value.result)
        // After Remove the total is the parallel preset's 2 Ω again.
        store.dispatch(CircuitContract.Intent.Remove)
        assertEquals("2", assertIs<CircuitResult.Done>(store.state.value.result).layout.total.resistance)
    }

    @Test
    fun molarMassAndUnknownElement() {
        val store = koin.get<MolarStore>()
        store.dispatch(MolarContract.Intent.SetFormula("H2SO4"))
        // 2·1 + 32 + 4·16 = 98 g/mol, and the digits come back as subscripts.
        assertEquals("M(H_2SO_4) = 98 г/моль", text(assertIs<MolarResult.Done>(store.state.value.result).layout.answer))
        store.dispatch(MolarContract.Intent.SetFormula("Xx2O"))
        assertEquals("Нет элемента «Xx»", assertIs<MolarResult.Problem>(store.state.value.result).message)
    }

    @Test
    fun formulasWithBracketsAndHydrates() {
        // The bracket is multiplied out and the hydrate added: O = 4·3 + 18 = 30 and H = 18·2 =
        // 36.
        assertEquals(mapOf("Al" to 2, "S" to 3, "O" to 30, "H" to 36), FormulaParser.parse("Al2(SO4)3·18H2O").atoms)
        val store = koin.get<MolarStore>()
        // An asterisk is read as the hydrate dot as well: 64 + 32 + 64 + 5·18 = 250.
        store.dispatch(MolarContract.Intent.SetFormula("CuSO4*5H2O"))
        assertContains(text(assertIs<MolarResult.Done>(store.state.value.result).layout.answer), "= 250 г/моль")
        store.dispatch(MolarContract.Intent.SetFormula("Ca(OH2"))
        assertEquals("Не хватает закрывающей скобки", assertIs<MolarResult.Problem>(store.state.value.result).message)
    }

    @Test
    fun reactionMassFromMass() {
        val store = koin.get<ReactionStore>()
        store.dispatch(ReactionContract.Intent.SetEquation("2H2 + O2 = 2H2O"))
        // Given is index 0 (H2) and find is index 2 (H2O): 4 g ÷ 2 g/mol = 2 mol of H2, which by
        // 2:2 gives 2 mol × 18 g/mol = 36 g of water.
        store.dispatch(ReactionContract.Intent.SetGiven(0))
        store.dispatch(ReactionContract.Intent.SetValue("4"))
        store.dispatch(ReactionContract.Intent.SetFind(2))
        assertEquals("m(H_2O) = 36 г", text(assertIs<ReactionResult.Done>(store.state.value.result).layout.answer))
    }

    @Test
    fun reactionsAreBalanced() {
        val store = koin.get<ReactionStore>()
        // Value and target are set before any equation, and the result must be Done once the
        // equation arrives.
        store.dispatch(ReactionContract.Intent.SetValue("4"))
        store.dispatch(ReactionContract.Intent.SetFind(2))
        store.dispatch(ReactionContract.Intent.SetEquation("Fe + O2 = Fe2O3"))
        val lines = assertIs<ReactionResult.Done>(store.state.value.result).layout.lines
        // Both sides hold 4 Fe and 3·2 = 2·3 = 6 O.
        assertEquals("4Fe + 3O_2 = 2Fe_2O_3", text(lines.first().pieces))
        // H2 = O2 has no element on both sides, so it cannot balance and gives a Problem.
        store.dispatch(ReactionContract.Intent.SetEquation("H2 = O2"))
        assertIs<ReactionResult.Problem>(store.state.value.result)
    }

    @Test
    fun redoxBalancedByElectrons() {
        val store = koin.get<RedoxStore>()
        store.dispatch(RedoxContract.Intent.SetEquation("Cu + HNO3 = Cu(NO3)2 + NO + H2O"))
        val layout = assertIs<RedoxResult.Done>(store.state.value.result).layout
        // Cu goes from 0 to +2, giving 2 electrons, and N from +5 to +2, taking 3. LCM(2, 3) = 6,
        // so the two halves are multiplied by 3 and 2.
        assertEquals("3Cu + 8HNO_3 → 3Cu(NO_3)_2 + 2NO + 4H_2O", text(layout.answer))
        assertEquals(listOf(3, 2), layout.halves.map { it.multiplier })
        assertEquals("НОК(2, 3) = 6", layout.lcm)
        // No element changes its state: no electron balance.
        store.dispatch(RedoxContract.Intent.SetEquation("NaOH + HCl = NaCl + H2O"))
        assertEquals(emptyList(), assertIs<RedoxResult.Done>(store.state.value.result).layout.halves)
    }

    @Test
    fun ionicEquationStrikesSpectators() {
        val store = koin.get<IonicStore>()
        store.dispatch(IonicContract.Intent.SetEquation("BaCl2 + Na2SO4"))
        val layout = assertIs<IonicResult.Done>(store.state.value.result).layout
        // Only the ions that form the precipitate remain in the net equation.
        assertEquals("Ba^2+ + SO_4^2− → BaSO_4 ↓", text(layout.answer!!.pieces))
        // Struck items are listed left side first, then right, so the spectators come as Cl, Na,
        // then Na, Cl.
        assertEquals(
            listOf("2Cl^−", "2Na^+", "2Na^+", "2Cl^−"),
            (layout.struck.left + layout.struck.right).filter { it.struck }.map { text(it.pieces) },
        )
        store.dispatch(IonicContract.Intent.SetEquation("NaOH + HCl"))
        assertEquals("OH^− + H^+ → H_2O", text(assertIs<IonicResult.Done>(store.state.value.result).layout.answer!!.pieces))
        // Every ion stays in the solution: no net equation.
        store.dispatch(IonicContract.Intent.SetEquation("NaCl + KNO3"))
        assertNull(assertIs<IonicResult.Done>(store.state.value.result).layout.answer)
    }

    @Test
    fun solubilityOfBariumSulfate() {
        val store = koin.get<SolubilityStore>()
        val state = store.state.value
        // The store's starting cation and anion are a pair the table marks insoluble.
        assertEquals(Solubility.INSOLUBLE, SolubilityTable.at(state.cation, state.anion))
        val na = SolubilityTable.cations.indexOfFirst { it.formula == "Na" }
        // Keeping the anion and switching the cation to sodium lands on a soluble cell.
        store.dispatch(SolubilityContract.Intent.Select(na, state.anion))
        assertEquals(Solubility.SOLUBLE, store.state.value.let { SolubilityTable.at(it.cation, it.anion) })
        // The out-of-range cation index 99 is ignored, and the selection stays on sodium.
        store.dispatch(SolubilityContract.Intent.Select(99, 0))
        assertEquals(na, store.state.value.cation)
    }
}
