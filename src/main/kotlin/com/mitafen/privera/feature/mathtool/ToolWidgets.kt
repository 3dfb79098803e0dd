package com.mitafen.privera.feature.mathtool

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme

private val ROW_HEIGHT = 32.dp

/**
 * Full-width selectable "switch" row. A bordered box with the
 * title + subtitle on the left and a Material [Switch] on the right gives
 * a clear on/off affordance, and the fill and border change with the
 * selected state.
 *
 * Implemented as a single `toggleable` Row (the Switch inside has no own
 * click handler) so accessibility services see one node with the `Switch`
 * role.
 */
@Composable
internal fun ToolSwitch(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onToggle: (() -> Unit)? = null,
    description: String? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    // description and onCheckedChange are other names for subtitle and onToggle.
    val subtitle = subtitle ?: description.orEmpty()
    val onToggle = onToggle ?: { onCheckedChange?.invoke(!checked) }
    val colors = MaterialTheme.colorScheme
    // Clipping comes before background and toggleable, so the fill and the ripple follow the
    // rounded shape. Padding comes last, so the padded area is clickable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .border(1.5.dp,
                if (checked) colors.primary else PriveraTheme.colors.hairline,
                MaterialTheme.shapes.medium)
            .background(if (checked) colors.primaryContainer else PriveraTheme.colors.card)
            .toggleable(value = checked, role = Role.Switch, onValueChange = { onToggle() })
            .padding(
                start = 14.dp,
                top = PriveraTheme.spacing.s,
                end = PriveraTheme.spacing.s,
                bottom = PriveraTheme.spacing.s,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.m),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, color = colors.onSurface)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
        }
        // onCheckedChange is null so the Switch takes no clicks of its own; the Row's toggleable
        // handles them, which avoids a second toggle and a second accessibility node.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Header + one line per row. Numeric cells are monospace; the first column
 * is the label. Each column is as wide as its longest cell and the whole
 * table scrolls horizontally only when the columns don't fit — so a
 * multi-column comparison never wraps or squeezes.
 */
@Composable
internal fun ToolTable(
    headers: List<String>,
    rows: List<List<String>>,
    ink: Color? = null,
    highlight: Color? = null,
    headerColor: Color? = null,
) {
    // highlight and headerColor are other names for ink.
    val ink = ink ?: highlight ?: headerColor ?: MaterialTheme.colorScheme.onSurface
    val s = PriveraTheme.spacing
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The table is laid out column by column, so rows line up across columns only because
        // every cell has the fixed ROW_HEIGHT.
        headers.forEachIndexed { col, h ->
            val numeric = col > 0
            val align = if (numeric) Alignment.CenterEnd else Alignment.CenterStart
            // For numeric columns, the start padding s.xl is the gap from the previous column.
            // Column 0 gets none.
            val cell = Modifier.fillMaxWidth().height(ROW_HEIGHT)
                .padding(start = if (numeric) s.xl else 0.dp)
            // IntrinsicSize.Max sizes each column to its widest cell. The cells' fillMaxWidth then
            // fills that width, so numeric cells share one right edge.
            Column(Modifier.width(IntrinsicSize.Max)) {
                Box(cell, contentAlignment = align) {
                    Text(h, style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
                HorizontalDivider(Modifier.fillMaxWidth(),
                    color = PriveraTheme.colors.hairline)
                rows.forEach { r ->
                    Box(cell, contentAlignment = align) {
                        // This throws if a row has fewer cells than headers. Cells past
                        // headers.size are never shown.
                        val value = r[col]
                        Text(value,
                            style = if (numeric) PriveraTheme.text.mono else MaterialTheme.typography.labelMedium,
                            color = if (numeric) ink else MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1)
                    }
                }
            }
        }
    }
}
