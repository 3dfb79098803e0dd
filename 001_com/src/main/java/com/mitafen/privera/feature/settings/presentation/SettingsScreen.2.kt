package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.support.presentation.SupportPlate
import com.mitafen.privera.feature.support.presentation.supportTitleStyle
import com.mitafen.privera.icons.priveraMark

// The SupportCard composable lays out the support message, its plate, a label
// and the action button with a muted note.
// Helpers used by SupportCard and declared elsewhere in this file:
//   @Composable private fun supportCardLabel(supported: Boolean, spacing: PriveraSpacing)
//   @Composable private fun supportCardOutlinedContent(label: @Composable () -> Unit, scope: RowScope)
//   @Composable private fun supportCardFilledContent(label: @Composable () -> Unit, scope: RowScope)

@Composable
private fun SupportCard(supported: Boolean, note: String, onOpen: () -> Unit) {
    val spacing = PriveraTheme.spacing
    val colors = PriveraTheme.colors
    val primary = MaterialTheme.colorScheme.primary
    // The background is drawn with the same 22dp shape the clip uses, so the fill and the clipped
    // content share corners. The clip also trims the watermark icon where it is offset past the
    // card's edges.
    Box(
        Modifier.fillMaxWidth().background(colors.math.container, RoundedCornerShape(22.dp)).clip(RoundedCornerShape(22.dp)),
    ) {
        // Decorative watermark with no content description. It is pushed 26dp right and 26dp up
        // from the top-end corner, so 106dp of its 132dp shows each way and the rest is clipped.
        Icon(
            priveraMark,
            null,
            Modifier.align(Alignment.TopEnd).offset(26.dp, (-26).dp).size(132.dp),
            tint = primary.copy(alpha = 0.10f),
        )
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                SupportPlate(supported = supported, size = 48.dp, radius = 14.dp)
                // The 40dp end padding keeps the heading texts short of the right edge, where the
                // watermark sits.
                Column(
                    Modifier.padding(end = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(spacing.xs),
                ) {
                    SectionLabel(
                        if (supported) "Вы поддержали Скрижаль" else "Скрижаль бесплатна",
                        color = primary,
                    )
                    Text(
                        if (supported) "Спасибо, что помогаете"
                        else "Поддержать Скрижаль",
                        style = supportTitleStyle(),
                    )
                }
            }
            Text(
                if (supported) {
                    "Ваша благодарность помогает Скрижали расти: новые статьи, тренажёры и инструменты для всех."
                } else {
                    "Статьи, тренажёры и инструменты открыты всем, ученику платить не нужно. Поддержка ничего не открывает — это благодарность от тех, у кого есть возможность."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Same label for both states; only the treatment differs: outlined
                // primary once already supported, filled primary otherwise.
                val label: @Composable () -> Unit = { supportCardLabel(supported, spacing) }
                // Both button variants share this modifier, so switching state keeps the same full
                // width and 48dp height and the note below does not move.
                val modifier = Modifier.fillMaxWidth().height(48.dp)
                // Either variant calls the same onOpen. The supported flag changes only the look,
                // not the action.
                if (supported) {
                    OutlinedButton(
                        onClick = onOpen,
                        modifier = modifier,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = primary,
                        ),
                        border = BorderStroke(1.5.dp, primary),
                    ) { supportCardOutlinedContent(label, this) }
                } else {
                    Button(
                        onClick = onOpen,
                        modifier = modifier,
                    ) { supportCardFilledContent(label, this) }
                }
                // The caller's note is shown in both states, centered and muted under the button.
                Text(
                    note,
                    Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
