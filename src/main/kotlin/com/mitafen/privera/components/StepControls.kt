/*
 * Shows step-by-step guidance inside a Column. With no step selected it shows a single outlined
 * start button. Otherwise it shows a primary-colored banner with the current step's caption, then
 * a row of back and next buttons around an «N из M» counter, and a show-all link. The composable
 * keeps no state: the caller owns the step index and changes it in response to the callbacks. Each
 * group of alias parameters is first reduced to one value by taking the first non-null in
 * declaration order.
 */
package com.mitafen.privera.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mitafen.privera.designsystem.components.SectionLabel

/** The math/science notation glyphs that appear at the step actions. */
private const val SANS_GAPS: String = "≠∞π∈ΔΣΩ"

/**
 * Step-order guidance: the "По шагам" start button, or the current step's
 * caption banner followed by back/next controls with «N из M» progress and a show-all link.
 *
 * Screens name the parameters differently; the later ones are other names for the first ones:
 * steps/caption for [captions]; current/shown for [step]; onSbs/onSteps/onShowSteps/onSolveStep for
 * [onStart]; onPrev/onPrevious for [onBack]; onForward for [onNext]; onAll for [onShowAll];
 * renderCaption/render/styleExplanation/label for [captionText].
 */
@Composable
fun ColumnScope.StepControls(
    captions: List<String>? = null,
    step: Int? = null,
    onStart: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    onShowAll: (() -> Unit)? = null,
    renderCaption: ((String) -> AnnotatedString)? = null,
    steps: List<String>? = null,
    caption: List<String>? = null,
    current: Int? = null,
    shown: Int? = null,
    onSbs: (() -> Unit)? = null,
    onSteps: (() -> Unit)? = null,
    onShowSteps: (() -> Unit)? = null,
    onSolveStep: (() -> Unit)? = null,
    onPrev: (() -> Unit)? = null,
    onPrevious: (() -> Unit)? = null,
    onForward: (() -> Unit)? = null,
    onAll: (() -> Unit)? = null,
    render: ((String) -> AnnotatedString)? = null,
    styleExplanation: ((String) -> AnnotatedString)? = null,
    label: ((String) -> AnnotatedString)? = null,
    /** Turns a step caption into styled text before the notation glyphs get the mono face. */
    captionText: ((String) -> AnnotatedString)? = null,
) {
    // The first non-null list wins, in the order captions, steps, caption, and the empty list is
    // the fallback. In step mode the list must hold at least `step` entries, because the banner
    // indexes it directly.
    val captions = captions ?: steps ?: caption ?: emptyList()
    // The step is 1-based, and null means guidance has not started. For example, if `step` is null
    // and `current` is 2, this resolves to 2.
    val step = step ?: current ?: shown
    // A missing callback becomes a no-op lambda, so the button still renders and is clickable but
    // does nothing.
    val onStart = onStart ?: onSbs ?: onSteps ?: onShowSteps ?: onSolveStep ?: {}
    val onBack = onBack ?: onPrev ?: onPrevious ?: {}
    val onNext = onNext ?: onForward ?: {}
    val onShowAll = onShowAll ?: onAll ?: {}
    // With no styling function supplied, the raw caption is wrapped as an unstyled
    // AnnotatedString.
    val captionText = captionText ?: renderCaption ?: render ?: styleExplanation ?: label ?: { AnnotatedString(it) }
    val colors = MaterialTheme.colorScheme
    val spacing = PriveraTheme.spacing
    // One border is shared by the start button and the back button so both outlined buttons match.
    val outline = BorderStroke(1.5.dp, PriveraTheme.colors.hairline)

    // The null check on `step` is the only switch between start mode and step mode.
    if (step == null) {
        OutlinedButton(
            onClick = onStart,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .heightIn(min = spacing.touch),
            border = outline,
            contentPadding = PaddingValues(horizontal = 22.dp),
        ) { Text("По шагам", color = colors.onSurface, style = MaterialTheme.typography.labelLarge) }
    } else {
        // Uses the platform monospace family when the theme's mono text style sets no font family.
        val mono = PriveraTheme.text.mono.fontFamily ?: FontFamily.Monospace
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = colors.primary,
            contentColor = colors.onPrimary,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = spacing.l),
                verticalArrangement = Arrangement.spacedBy(spacing.xs + spacing.xxs),
                horizontalAlignment = Alignment.Start,
            ) {
                // The label prints the 1-based number as is, so step 3 reads «Шаг 3».
                SectionLabel(
                    "Шаг $step",
                    color = colors.onPrimary.copy(alpha = 0.8f),
                )
                // Converts the 1-based step to a list index, so step 3 reads captions[2]. The
                // styled caption is then passed to withSymbols with the mono family and the
                // notation glyph set.
                Text(
                    text = captionText(captions[step - 1]).withSymbols(mono, SANS_GAPS),
                    color = colors.onPrimary,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons take weight 1f, so they split the leftover width equally around the
            // counter, which keeps its natural width. Back is disabled on step 1.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.weight(1f).heightIn(min = spacing.touch),
                enabled = step > 1,
                border = outline,
            ) { Text("Назад", maxLines = 1) }
            // With step 2 and five captions, this prints «2 из 5».
            Text("$step из ${captions.size}", color = colors.onSurfaceVariant, style = PriveraTheme.text.mono)
            // Next is disabled on the last step. With step 5 and five captions, 5 < 5 is false.
            Button(
                onClick = onNext,
                modifier = Modifier.weight(1f).heightIn(min = spacing.touch),
                enabled = step < captions.size,
            ) { Text("Вперёд", maxLines = 1) }
        }
        // The show-all link appears only in step mode and simply invokes the resolved onShowAll
        // callback.
        TextButton(onClick = onShowAll, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Показать всё", style = MaterialTheme.typography.labelMedium)
        }
    }
}
