package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.feature.analysis.presentation.insert

@Composable
fun TriangleScreen(
    store: TriangleStore,
) {
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current

    // Built once from the first state; later store changes reach these fields only through edit.
    // Indices 0–2 are sides a, b, c and 3–5 are angles A, B, C.
    val fields = remember { List(6) { mutableStateOf(TextFieldValue(state.fields[it])) } }
    // Index of the field the √ button writes into. It starts at 0, so a tap before any field has
    // had focus inserts into side a.
    var target by remember { mutableStateOf(0) }

    fun look(intent: TriangleContract.Intent) {

        focus.clearFocus()
        store.dispatch(intent)
    }

    // The store may clean the typed text; when it does, the field shows the
    // cleaned text with the cursor at its end.
    fun edit(i: Int, value: TextFieldValue) {

        store.dispatch(TriangleContract.Intent.SetField(i, value.text))
        // Read from the store, not from the collected state, which only updates on the next
        // recomposition and would still hold the old text.
        val clean = store.state.value.fields[i]
        // Keeping the typed value when nothing was cleaned preserves the user's cursor and
        // selection.
        fields[i].value = if (clean == value.text) value
        else TextFieldValue(clean, TextRange(clean.length))
    }

    val sides = listOf("a", "b", "c")
    val angles = listOf("A", "B", "C")

    Column {
        Column {
            repeat(3) { i ->
                TriangleField(
                    value = fields[i].value,
                    placeholder = sides[i],
                    description = "Сторона ${sides[i]}",
                    onFocus = { target = i },
                    onDone = { focus.clearFocus() },
                    onChange = { edit(i, it) },
                )
            }
        }
        Column {
            // k is offset by 3 so these map to the angle slots, and only angle C gets the Done
            // key.
            repeat(3) { k ->
                TriangleField(
                    value = fields[k + 3].value,
                    placeholder = angles[k],
                    description = "Угол ${angles[k]}",
                    last = k == 2,
                    onFocus = { target = k + 3 },
                    onDone = { focus.clearFocus() },
                    onChange = { edit(k + 3, it) },
                )
            }
        }
        // Not focusable, so tapping it keeps the text field focused.
        Box(
            modifier = Modifier
                .focusProperties { canFocus = false }
                .clickable { edit(target, fields[target].value.insert("√")) }
                .semantics { contentDescription = "Вставить знак корня" },
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "√", style = PriveraTheme.text.mono)
        }
    }
}

@Composable
private fun TriangleField(
    value: TextFieldValue,
    placeholder: String,
    description: String,
    suffix: String = "",
    last: Boolean = false,
    onFocus: () -> Unit,
    onDone: () -> Unit,
    onChange: (TextFieldValue) -> Unit,
) {
    val colors = MaterialTheme.colorScheme

    var focused by remember { mutableStateOf(false) }
    val style = PriveraTheme.text.mono.copy(
        color = PriveraTheme.colors.math.content,
        textAlign = TextAlign.Center,
    )
    val color = SolidColor(colors.primary)

    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .onFocusChanged { state ->
                val gained = state.isFocused && !focused
                focused = state.isFocused
                if (gained) onFocus()
            }
            .semantics { contentDescription = description },
        textStyle = style,
        singleLine = true,
        cursorBrush = color,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Ascii,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(
            onDone = { onDone() },
        ),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(1.dp, if (focused) colors.primary else colors.outline),
                contentAlignment = Alignment.Center,
            ) {
                // Hints are real hints: visible only while the field is empty.
                if (value.text.isEmpty() && placeholder.isNotEmpty()) {
                    // Drawn in the same centered Box as the input, so the hint sits exactly where
                    // the typed text will appear.
                    Text(
                        text = placeholder,
                        style = style.copy(color = colors.onSurfaceVariant),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    inner()
                    // Sits right after the text inside the Row; with the default empty suffix
                    // nothing is added.
                    if (suffix.isNotEmpty()) {
                        Text(text = suffix, style = style)
                    }
                }
            }
        },
    )
}
