/*
 * Maps each intent to a new state inside update. The two derived fields are each rebuilt only by
 * their own helper: read rebuilds reading after a degrees or radians change, and select rebuilds
 * selection after a series, from or to edit. SetRootsMode touches neither.
 */
package com.mitafen.privera.feature.trig.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.trig.RootSelection
import com.mitafen.privera.core.trig.TrigCircle

/**
 * The unit-circle panel's logic. [dispatch] is the single place state changes:
 * - [TrigContract.Intent.SetInput] parses the typed angle with
 *   [TrigCircle.parse]. A non-blank unparsable expression is surfaced via
 *   `inputError`; the circle keeps the last good angle.
 * - [TrigContract.Intent.Drag] moves the angle through [TrigCircle.follow].
 * - [TrigContract.Intent.Turn] steps to the next 15 degree notch, clamped to
 *   -3600..3600.
 *
 * Every angle change re-reads the circle via [TrigCircle.read]; the selection
 * follows straight from (series, from, to).
 */
class TrigStore : Store<TrigContract.State, TrigContract.Intent, TrigContract.SideEffect>(
    TrigContract.State(),
) {
    override fun dispatch(intent: TrigContract.Intent) {
        when (intent) {
            is TrigContract.Intent.Drag -> update {
                val moved = TrigCircle.follow(it.degrees, intent.raw)
                // If follow leaves the angle unchanged, the same state is returned and the typed
                // input is kept. Otherwise input and inputError are cleared, because the angle no
                // longer comes from the text.
                if (moved == it.degrees) it else it.copy(degrees = moved, input = "", inputError = false).read()
            }
            is TrigContract.Intent.Turn -> update {
                // Both branches always move past the current angle, even from a notch. For
                // example, 20 steps up to 30 and 30 steps up to 45, while 20 and 30 both step down
                // to 15. A by of zero takes the downward branch.
                val target = if (intent.by > 0) it.degrees.floorDiv(STEP) * STEP + STEP
                             else -((-it.degrees).floorDiv(STEP) * STEP + STEP)
                it.copy(degrees = target.coerceIn(-3600, 3600), input = "", inputError = false).read()
            }
            is TrigContract.Intent.SetInput -> update {
                // Truncating before parsing keeps the stored text and the parsed angle in
                // agreement.
                val text = intent.text.take(16)
                val parsed = TrigCircle.parse(text)
                when {
                    // Blank is tested first, so clearing the field is never flagged. Degrees and
                    // circle keep their last values.
                    text.isBlank() -> it.copy(input = text, inputError = false)
                    parsed == null -> it.copy(input = text, inputError = true)
                    else -> it.copy(degrees = parsed, input = text, inputError = false).read()
                }
            }
            is TrigContract.Intent.SetRadians ->
                update { it.copy(radians = intent.radians).read() }
            is TrigContract.Intent.SetRootsMode ->
                update { it.copy(roots = intent.roots) }
            is TrigContract.Intent.SetSeries ->
                update { it.copy(series = intent.text.take(80)).select() }
            is TrigContract.Intent.SetFrom ->
                update { it.copy(from = intent.text.take(16)).select() }
            is TrigContract.Intent.SetTo ->
                update { it.copy(to = intent.text.take(16)).select() }
        }
    }

    private fun TrigContract.State.select(): TrigContract.State =
        copy(selection = RootSelection.select(series, from, to))

    private fun TrigContract.State.read(): TrigContract.State =
        copy(reading = TrigCircle.read(degrees, radians))

    private companion object {
        const val STEP = 15
    }
}
