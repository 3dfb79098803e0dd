/*
 * Defines the trig screen's state, the intents that change it and an empty side-effect type. A
 * fresh State is self-consistent: selection is computed from the same default series and bounds it
 * shows, and reading from 30 with radians on.
 */
package com.mitafen.privera.feature.trig.presentation

import com.mitafen.privera.core.trig.RootSelection
import com.mitafen.privera.core.trig.RootsResult
import com.mitafen.privera.core.trig.TrigCircle
import com.mitafen.privera.core.trig.TrigReading

object TrigContract {

    /**
     * selection and reading are stored values, not computed ones, so whatever applies intents must
     * refresh them whenever their inputs change.
     */
    data class State(
        val roots: Boolean = false,
        val series: String = SERIES,
        val from: String = FROM,
        val to: String = TO,
        val selection: RootsResult = RootSelection.select(SERIES, FROM, TO),
        val degrees: Int = 30,
        val radians: Boolean = true,
        val input: String = "",
        val inputError: Boolean = false,
        val reading: TrigReading = TrigCircle.read(30, true),
    )

    sealed interface Intent {
        data class Turn(val by: Int) : Intent
        data class Drag(val raw: Double) : Intent
        data class SetInput(val text: String) : Intent
        data class SetRadians(val radians: Boolean) : Intent
        data class SetRootsMode(val roots: Boolean) : Intent
        data class SetSeries(val text: String) : Intent
        data class SetFrom(val text: String) : Intent
        data class SetTo(val text: String) : Intent
    }

    interface SideEffect

    // default task: roots of the series between FROM and TO
    private const val SERIES = "π/6 + 2πk; 5π/6 + 2πk"
    /**
     * Both bounds begin with the Unicode minus sign, not an ASCII hyphen.
     */
    private const val FROM = "−5π/2"
    private const val TO = "−π"
}
