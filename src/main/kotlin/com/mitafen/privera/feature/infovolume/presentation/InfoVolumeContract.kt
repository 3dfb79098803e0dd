/*
 * Defines the state and intents for the information-volume calculator screen. State keeps a
 * separate InfoInput for each mode, seeded from EXAMPLES, so switching modes keeps earlier edits.
 * The current input is the entry for the selected mode. Intents carry mode switches, field and
 * unit edits, and step navigation.
 */
package com.mitafen.privera.feature.infovolume.presentation

import com.mitafen.privera.core.infovolume.InfoField
import com.mitafen.privera.core.infovolume.InfoInput
import com.mitafen.privera.core.infovolume.InfoMode
import com.mitafen.privera.core.infovolume.InfoResult
import com.mitafen.privera.core.infovolume.InfoUnit
import com.mitafen.privera.core.infovolume.InfoVolumeSolver
import com.mitafen.privera.core.infovolume.Relation
import com.mitafen.privera.core.infovolume.SpeedUnit
import com.mitafen.privera.core.infovolume.TimeUnit

object InfoVolumeContract {

    /**
     * Field values are raw text and may contain expressions such as "64 · 40 · 64" or "26 + 10",
     * not only plain numbers.
     */
    val EXAMPLES: Map<InfoMode, InfoInput> = mapOf(
        InfoMode.TEXT to InfoInput(
            count = "64 · 40 · 64",
            depth = "8",
            volumeUnit = InfoUnit.KB,
        ),
        InfoMode.IMAGE to InfoInput(
            width = "1024",
            height = "768",
            volume = "320",
            volumeUnit = InfoUnit.KB,
        ),
        InfoMode.SOUND to InfoInput(
            rate = "48",
            depth = "16",
            time = "1",
            timeUnit = TimeUnit.MINUTES,
            channels = "2",
            volumeUnit = InfoUnit.MB,
        ),
        InfoMode.TRANSFER to InfoInput(
            time = "16",
            speed = "128000",
            volumeUnit = InfoUnit.KB,
        ),
        InfoMode.PASSWORDS to InfoInput(
            length = "50",
            power = "26 + 10",
            count = "11",
            volumeUnit = InfoUnit.BYTE,
        ),
    )

    /**
     * The default result is solved from the TEXT example only, so it matches the default mode; if
     * either default changes, this expression must change with it.
     */
    data class State(
        val mode: InfoMode = InfoMode.TEXT,
        val inputs: Map<InfoMode, InfoInput> = EXAMPLES,
        val result: InfoResult = InfoVolumeSolver.solve(InfoMode.TEXT, EXAMPLES.getValue(InfoMode.TEXT)),
        val step: Int? = null,
    ) {
        // getValue throws when the selected mode has no entry, so inputs must keep an entry for
        // every selectable mode.
        val input: InfoInput get() = inputs.getValue(mode)
    }

    sealed interface Intent {
        data class Open(val mode: String) : Intent
        data class SetMode(val mode: InfoMode) : Intent
        data class SetField(val field: InfoField, val value: String) : Intent
        data class SetVolumeUnit(val unit: InfoUnit) : Intent
        data class SetTimeUnit(val unit: TimeUnit) : Intent
        data class SetSpeedUnit(val unit: SpeedUnit) : Intent
        data class SetRelation(val relation: Relation) : Intent
        data object StartSteps : Intent
        data object Next : Intent
        data object Back : Intent
        data object ShowAll : Intent
    }

    interface SideEffect
}
