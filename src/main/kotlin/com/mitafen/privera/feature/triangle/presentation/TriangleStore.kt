/*
 * Keeps a triangle form's entered side and angle texts in store state, cleaning each entry as it
 * is typed and re-solving the triangle on every edit. Indices below 3 are treated as sides and the
 * rest as angles. The other intents drive a step-by-step view of the chosen solution variant, with
 * that variant's caption count bounding the step. A null step means everything is shown, and
 * stepping can only start once the solver returns Done.
 */
package com.mitafen.privera.feature.triangle.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.triangle.TriangleLayout
import com.mitafen.privera.core.triangle.TriangleResult
import com.mitafen.privera.core.triangle.TriangleSolver

/** Triangle solver: the store holds the sides and angles as entered,
 *  and recomputes the [TriangleResult] on every edit. */
class TriangleStore :
    Store<TriangleContract.State, TriangleContract.Intent, TriangleContract.SideEffect>(
        TriangleContract.State()
    ) {

    override fun dispatch(intent: TriangleContract.Intent) {
        when (intent) {
            is TriangleContract.Intent.SetField -> update { s ->
                val clean = if (intent.index < 3) cleanSide(intent.value) else cleanAngle(intent.value)
                val fields = s.fields.toMutableList().also { it[intent.index] = clean }
                // Any edit may change the set of solutions, so the variant index goes back to 0
                // and the step view closes.
                s.copy(fields = fields, result = TriangleSolver.solve(fields), variant = 0, step = null)
            }
            is TriangleContract.Intent.ChooseVariant -> update { s ->
                val captions = variants(s).getOrNull(intent.index)?.captions
                    ?: return@update s   // bogus index: keep state intact
                // An open step is clamped to the new variant's caption count; for example, step 5
                // on a variant with 3 captions becomes 3.
                s.copy(variant = intent.index, step = s.step?.coerceAtMost(captions.size))
            }
            TriangleContract.Intent.StartSteps ->
                update { if (it.result is TriangleResult.Done) it.copy(step = 1) else it }
            TriangleContract.Intent.Next -> update { s ->
                val captions = variants(s).getOrNull(s.variant)?.captions
                    ?: return@update s   // no valid variant: keep state intact
                // The step stays null while the view is closed and otherwise stops at the last
                // caption.
                s.copy(step = s.step?.let { minOf(it + 1, captions.size) })
            }
            TriangleContract.Intent.Back ->
                update { s -> s.copy(step = s.step?.let { maxOf(it - 1, 1) }) }
            TriangleContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    private fun variants(s: TriangleContract.State): List<TriangleLayout> =
        (s.result as? TriangleResult.Done)?.variants ?: emptyList()

    private fun cleanSide(v: String): String = buildString {
        // Reset by '√' and set by '/', so a denominator never takes a comma; for example,
        // '3.5/2,5' cleans to '3,5/25'.
        var commaInSegment = false
        for (c in v.replace('.', ',')) when {
            c in '0'..'9' -> append(c)
            // one comma per number, and only right after a digit
            c == ',' && !commaInSegment && lastOrNull()?.let { it in '0'..'9' } == true -> {
                append(c); commaInSegment = true
            }
            c == '√' && !contains('√') && !contains('/') -> { append(c); commaInSegment = false }
            // a fraction needs a numerator: a leading "/" can't open one
            c == '/' && !contains('/') && isNotEmpty() -> { append(c); commaInSegment = true }
        }
    }.take(MAX_SIDE)

    private fun cleanAngle(v: String): String = buildString {
        for (c in v.replace('.', ',')) when {
            c in '0'..'9' -> append(c)
            // Angles are plain decimals: one comma is allowed anywhere, even first, and root signs
            // and fraction bars are dropped.
            c == ',' && !contains(',') -> append(c)
        }
    }.take(MAX_ANGLE)

    companion object {
        // The limit is applied after cleaning, so it counts only the characters that were kept.
        const val MAX_SIDE = 12
        const val MAX_ANGLE = 6
    }
}
