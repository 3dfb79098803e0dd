package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.core.triangle.AnswerRow
import com.mitafen.privera.feature.mathtool.mathText

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AnswerTable(rows: List<AnswerRow>) {
    val mono = FontFamily.Monospace
    // All rows form a single group, so the FlowRow always lays out exactly one column.
    val groups = listOf(rows)
    FlowRow {
        groups.forEach { group ->
            Column {
                group.forEach { row ->
                    Row {
                        // Both texts align by baseline, so the italic name and the monospace value
                        // share one line despite different fonts.
                        Text(annotated(row.name), modifier = Modifier.width(NAME_WIDTH).alignByBaseline(), style = PriveraTheme.text.formula.copy(fontStyle = FontStyle.Italic))
                        // An approximate value already starts with "≈", so no "= " is put in front of it.
                        val eq = if (row.value.joinToString("") { it.text }.startsWith("≈")) "" else "= "
                        // Given values take the math content colour; other rows pass
                        // Color.Unspecified, so they keep the colour the text style resolves to.
                        Text(mathText(annotated(listOf(Piece.Plain(eq)) + row.value), mono), modifier = Modifier.alignByBaseline(), color = if (row.given) PriveraTheme.colors.math.content else Color.Unspecified, style = PriveraTheme.text.formula)
                    }
                }
            }
        }
    }
}

@Composable
private fun TriangleField(
    value: String,
    onValueChange: (String) -> Unit,
    description: String,
    onFocus: () -> Unit,
    onDone: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .onFocusChanged {
                focused = it.isFocused
                // onFocus runs only when the field gains focus, never when it loses it.
                if (it.isFocused) {
                    onFocus()
                }
            }
            .semantics { contentDescription = description },
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}
