/*
 * Holds the lens screen's state and turns each intent into a new state. Input edits pass through
 * change, which re-solves with LensSolver and clears the step walkthrough only when the input
 * really changed. Step intents move a counter capped by the caption count of a solved layout.
 * Dragging turns the pointer position into a snapped distance string and re-solves.
 */
package com.mitafen.privera.feature.lens.presentation

import com.mitafen.privera.core.circuit.exactText
import com.mitafen.privera.core.lens.FocusMode
import com.mitafen.privera.core.lens.LensInput
import com.mitafen.privera.core.lens.LensResult
import com.mitafen.privera.core.lens.LensSolver
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.abs
import kotlin.math.roundToLong

class LensStore : Store<LensContract.State, LensContract.Intent, LensContract.SideEffect>(LensContract.State()) {

    override fun dispatch(intent: LensContract.Intent) = when (intent) {
        is LensContract.Intent.SetKind -> change { it.copy(kind = intent.kind) }
        is LensContract.Intent.SetFocus -> change { it.copy(focus = clean(intent.value)) }
        is LensContract.Intent.SetMode -> change {
            // The old mode is read from it.mode inside the copy, so focus is converted from the
            // previous mode to the new one.
            it.copy(mode = intent.mode, focus = converted(it.focus, it.mode, intent.mode))
        }
        is LensContract.Intent.SetDistance -> change { it.copy(distance = clean(intent.value)) }
        is LensContract.Intent.SetHeight -> change { it.copy(height = clean(intent.value)) }
        is LensContract.Intent.Drag -> drag(intent.x)
        LensContract.Intent.StartSteps ->
            update { if (it.result is LensResult.Done) it.copy(step = 1) else it }
        LensContract.Intent.Next -> update {
            // Next does nothing unless the result is Done; the step stops at the caption count, so
            // step 3 of 3 stays 3.
            val sceneStep = (it.result as? LensResult.Done)?.layout?.captions?.size ?: return@update it
            it.copy(step = it.step?.let { step -> minOf(step + 1, sceneStep) })
        }
        LensContract.Intent.Back ->
            update { it.copy(step = it.step?.let { step -> maxOf(step - 1, 1) }) }
        LensContract.Intent.ShowAll -> update { it.copy(step = null) }
    }

    /** Перетаскиваем предмет по чертежу: x = –d. Ставим удобное d. */
    private fun drag(x: Double) {
        val layout = (state.value.result as? LensResult.Done)?.layout ?: return
        val scene = layout.scene ?: return
        val f = scene.focus
        val snap = 0.04 * (scene.xMax - scene.xMin)
        val wanted = (-x).coerceIn(0.0, 6 * f)
        // шаг сетки для округления: ½ при малом фокусе, иначе 1
        val step = if (f <= 10) 0.5 else 1.0
        // Snaps to f or 2f within 4% of the scene width: with f = 10 and width 50, snap is 2, so
        // wanted 19 becomes 20. Otherwise the value is rounded to the step, but never below one
        // step.
        val snapped = listOf(f, 2 * f).firstOrNull { abs(it - wanted) < snap }
            ?: ((wanted / step).roundToLong() * step).coerceAtLeast(step)
        val text = snapped.fmt()
        // An unchanged text skips the re-solve. Unlike change, drag keeps the current step.
        if (text == state.value.input.distance) return
        update {
            val input = it.input.copy(distance = text)
            it.copy(input = input, result = LensSolver.solve(input))
        }
    }

    private fun change(edit: (LensInput) -> LensInput) = update { state ->
        val next = edit(state.input)
        // Returning the same state on equal input keeps the current step.
        if (next == state.input) state else state.copy(
            input = next, result = LensSolver.solve(next), step = null,
        )
    }

    /**
     * Keeps digits, comma, dot, hyphen and the minus sign, up to 9 characters.
     */
    private fun clean(value: String): String =
        value.filter { it in '0'..'9' || it == ',' || it == '.' || it == '-' || it == '−' }
            .take(9)

    private fun converted(text: String, from: FocusMode, to: FocusMode): String {
        if (from == to) return text
        val value = LensSolver.parse(text) ?: return text
        // Maps v to 100/v as an exact fraction. If exactText gives null or more than 9 characters,
        // the field is emptied.
        return exactText(Fraction.of(100) / value)?.takeIf { it.length <= 9 } ?: ""
    }

    private fun Double.fmt(): String {
        // 2.5 gives 2500 thousandths, so whole 2 and fraction "500" trimmed to "5", giving "2,5".
        val thousandths = (this * 1000).roundToLong()
        val whole = thousandths / 1000
        val frac = (thousandths % 1000).toString().padStart(3, '0').trimEnd('0')
        return if (frac.isEmpty()) "$whole" else "$whole,$frac"
    }
}
