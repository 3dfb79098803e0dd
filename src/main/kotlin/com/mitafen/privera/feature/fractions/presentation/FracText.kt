/*
 * Renders fraction tokens as text that wraps like a paragraph, and provides an editable
 * mixed-number input. FracText walks a token list. Plain text goes to FracTextPlain, and fractions
 * go to FracTextStacked, which draws the numerator over a bar over the denominator. The spoken
 * helper flattens the same tokens into a single accessibility description. MixedInput places three
 * DigitCell fields and reports each edit tagged with its Cell, so the caller owns the Operand and
 * must pass the updated value back before the field shows the change.
 */
package com.mitafen.privera.feature.fractions.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.fractions.Operand
import com.mitafen.privera.core.fractions.Tok
import com.mitafen.privera.feature.fractions.presentation.FractionsContract.Cell
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily

/** Flowing sentence: prose as math text, fractions stacked — wraps like a
 *  paragraph. */
@Composable
fun FracText(toks: List<Tok>, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    // The font family is fetched once here and passed to every token's text.
    val mono = monoFamily()
    // Vertical centering lines up plain text with the middle of the taller stacked fractions. The
    // semantics modifier gives the whole row one description built from the tokens.
    FlowRow(
        modifier = modifier.semantics { contentDescription = spoken(toks) },
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // Each token is one flow item, so the flow only moves to a new line between tokens.
        toks.forEach { tok ->
            when (tok) {
                is Tok.Txt -> FracTextPlain(mono, color, style, tok.text)
                is Tok.Frac -> FracTextStacked(mono, color, style, tok.num, tok.den)
                is Tok.Mix -> Row(verticalAlignment = Alignment.CenterVertically) {
                    FracTextPlain(mono, color, style, tok.whole)
                    FracTextStacked(mono, color, style, tok.num, tok.den)
                }
            }
        }
    }
}

/**
 * Tokens are joined with no separator, so any spacing must come from the Txt tokens themselves.
 * For example, Txt("Ответ: ") followed by Mix("2","1","3") gives "Ответ: 2 целых 1/3".
 */
private fun spoken(toks: List<Tok>): String = toks.joinToString("") { tok ->
    when (tok) {
        is Tok.Txt -> tok.text
        is Tok.Frac -> "${tok.num}/${tok.den}"
        is Tok.Mix -> "${tok.whole} целых ${tok.num}/${tok.den}"
    }
}

/** Mixed-number input: whole cell, then num/den stacked with a bar between. */
@Composable
fun MixedInput(
    value: Operand,
    accent: Color,
    onChange: (Cell, String) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole-part cell is 52dp, narrower than the 64dp fraction cells. Each cell's lambda
        // tags the raw text with its Cell, so one onChange serves all three fields.
        DigitCell(value.whole, "целая часть", accent, 52.dp) {
            onChange(Cell.WHOLE, it)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DigitCell(value.num, "числитель", accent, 64.dp) {
                onChange(Cell.NUM, it)
            }
            // The bar is fixed at 64dp to match the width of the numerator and denominator cells
            // above and below it.
            Box(
                Modifier
                    .width(64.dp)
                    .height(2.dp)
                    .background(MaterialTheme.colorScheme.onSurface),
            )
            DigitCell(value.den, "знаменатель", accent, 64.dp) {
                onChange(Cell.DEN, it)
            }
        }
    }
}

@Composable
private fun DigitCell(
    value: String,
    label: String,
    accent: Color,
    width: Dp,
    onChange: (String) -> Unit,
) {
    // Focus is tracked separately for each cell and only drives the border: 2dp in the accent
    // colour while focused, 1dp hairline otherwise.
    var focused by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // The field is controlled, so it always shows the value it is given. Edits are passed on raw
    // with no filtering here, and the Number keyboard type only chooses which soft keyboard
    // appears. The Done action drops focus, which returns the border to its unfocused look.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle =
            PriveraTheme.text.monoLarge.copy(
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
        cursorBrush = SolidColor(accent),
        modifier =
            Modifier
                .onFocusChanged { focused = it.isFocused }
                .semantics { contentDescription = label },
        decorationBox = { inner ->
            Box(
                Modifier
                    .size(width, 44.dp)
                    .background(PriveraTheme.colors.card, RoundedCornerShape(10.dp))
                    .border(
                        if (focused) 2.dp else 1.dp,
                        if (focused) accent else PriveraTheme.colors.hairline,
                        RoundedCornerShape(10.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) { inner() }
        },
    )
}

@Composable
private fun FracTextPlain(mono: FontFamily, color: Color, style: TextStyle, text: String) {
    // The text is run through mathText with the mono family before the caller's style and colour
    // are applied.
    Text(
        text = mathText(AnnotatedString(text), mono),
        color = color,
        style = style,
    )
}

@Composable
private fun FracTextStacked(mono: FontFamily, color: Color, style: TextStyle, num: String, den: String) {
    // IntrinsicSize.Max sizes the column to the wider of the numerator and denominator. That lets
    // the bar's fillMaxWidth span exactly that width instead of the whole available space.
    Column(
        Modifier
            .width(IntrinsicSize.Max)
            .padding(horizontal = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Centering places the shorter of the two parts in the middle, above or below the longer
        // one.
        Text(
            text = mathText(AnnotatedString(num), mono),
            color = color,
            textAlign = TextAlign.Center,
            style = style,
        )
        // The bar is 1dp high and uses the same colour as the text.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(color),
        )
        Text(
            text = mathText(AnnotatedString(den), mono),
            color = color,
            textAlign = TextAlign.Center,
            style = style,
        )
    }
}
