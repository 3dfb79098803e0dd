package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.feature.mathtool.ToolHint

/**
 * Index order is a contract: side i reads and writes fields[i], so this order must match the first
 * three entries of the fields list. Each side is named after the vertex opposite it (a is BC).
 */
private val SIDE_FIELDS: List<Pair<String, String>> = listOf(
    "a" to "BC",
    "b" to "CA",
    "c" to "AB",
)

/**
 * Angle k uses fields[k + 3], so fields must hold at least six entries, sides first and then
 * angles in this order.
 */
private val ANGLE_FIELDS: List<String> = listOf("A", "B", "C")

// Side inputs, angle inputs and a row with the root key and the input hint.
@Composable
private fun ColumnScope.TriangleScreenContent(
    spacing: PriveraSpacing,
    fields: List<MutableState<TextFieldValue>>,
    focus: FocusManager,
    store: TriangleStore,
    targetDelegate: MutableState<TriangleTarget>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = spacing.l),
        verticalArrangement = Arrangement.spacedBy(spacing.m),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.s),
            verticalAlignment = Alignment.Top,
        ) {
            // Each side column gets weight 1f, so the three split the row width equally whatever
            // the label length.
            SIDE_FIELDS.forEachIndexed { index, (name, vertices) ->
                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(spacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "$name = $vertices",
                        color = PriveraTheme.colors.muted,
                        style = PriveraTheme.text.mono,
                    )
                    // The side field gets selectSideTarget with its own index, so tapping it
                    // selects that side as the target.
                    TriangleField(
                        value = fields[index].value,
                        target = name,
                        description = "Сторона $name, она же $vertices",
                        onTargetClick = { selectSideTarget(index, targetDelegate) },
                        onDone = { focus.clearFocus() },
                        onValueChange = { sideValueChanged(index, store, fields, it) },
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.s),
            verticalAlignment = Alignment.Top,
        ) {
            // Angles pass an empty onTargetClick, so only side fields can change the target here.
            // Only the third angle is marked isLast.
            ANGLE_FIELDS.forEachIndexed { k, name ->
                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(spacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "угол $name",
                        color = PriveraTheme.colors.muted,
                        style = PriveraTheme.text.mono,
                    )
                    // Angle fields follow the three side fields.
                    TriangleField(
                        value = fields[k + 3].value,
                        target = name,
                        description = "Угол $name в градусах",
                        trailing = "°",
                        isLast = k == 2,
                        onTargetClick = {},
                        onDone = { focus.clearFocus() },
                        onValueChange = { angleValueChanged(k, store, fields, it) },
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The root key is 1.5 touch targets wide and one touch target tall. Its click hands
            // the fields, the target and the store to onSquareClick. Focus is set by
            // configureFocus.
            Box(
                modifier = Modifier
                    .width(spacing.touch * 1.5f)
                    .height(spacing.touch)
                    .clip(MaterialTheme.shapes.small)
                    .background(PriveraTheme.colors.well)
                    .focusProperties(::configureFocus)
                    .clickable(role = Role.Button) { onSquareClick(fields, targetDelegate, store) }
                    .semantics(mergeDescendants = false) { describeSquare(this) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "√",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = PriveraTheme.text.mono,
                )
            }
            // The hint takes the width left after the root key, so long text wraps instead of
            // pushing the key off-screen.
            ToolHint(
                text = "Заполните три поля. Стороны можно с корнем и дробью: 6√2, √3/2.",
                modifier = Modifier.weight(1f),
            )
        }
    }
}
