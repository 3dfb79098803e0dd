/*
 * Shows formula calculators in a bottom-sheet card whose height is capped and whose content
 * scrolls. CalculatorPanel measures the card under calculatorPanelCap, draws a header with a close
 * button, and stacks one FormulaCalculator per formula. Each FormulaCalculator keeps the text the
 * user typed in its own state map, keyed to its formula. Two derived states, from
 * FormulaInput.solve and FormulaInput.outOfBounds, recompute from that map whenever it changes.
 * Their results decide what every VariableField shows, which fields are flagged and whether an
 * answer card or a message appears.
 */
package com.mitafen.privera.feature.calculator.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.formula.FormulaInput
import com.mitafen.privera.core.formula.FormulaInput.Outcome
import com.mitafen.privera.core.formula.formatResult
import com.mitafen.privera.core.model.Formula
import com.mitafen.privera.core.model.FormulaVariable
import com.mitafen.privera.designsystem.PriveraRadius
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SectionLabel

/**
 * The formula calculator, presented as a bottom sheet. Holds one calculator per formula, separated
 * by dividers; a single formula's title is shown in the header instead of above its calculator.
 */
@Composable
fun CalculatorPanel(formulas: List<Formula>, subjectSlug: String? = "", onClose: () -> Unit) {
    val colors = PriveraTheme.colors
    val spacing = PriveraTheme.spacing
    // A null subjectSlug is passed to colors.subject as an empty string.
    val subject = colors.subject(subjectSlug.orEmpty())

    // Caps the card's height (see calculatorPanelCap) so its content scrolls instead.
    val sheetModifier = Modifier.layout { measurable, constraints ->
        val available = if (constraints.hasBoundedHeight) {
            // Worked numbers: a max height of 800dp gives a cap of 640dp, and 500dp gives 420dp,
            // which still fits. With 300dp, the 420dp floor is cut back to 300dp by coerceAtMost,
            // so the card never exceeds the space it was given.
            calculatorPanelCap(constraints.maxHeight.toDp()).roundToPx().coerceAtMost(constraints.maxHeight)
        } else {
            // With unbounded height there is nothing to subtract from, so no cap is applied.
            constraints.maxHeight
        }
        // Only the height limit changes; the width constraints pass through as given.
        val placeable = measurable.measure(constraints.copy(maxHeight = available))
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }

    // Only the top corners are rounded, so the card reads as a sheet rising from the bottom edge.
    Surface(
        shape = RoundedCornerShape(topStart = PriveraRadius.sheet, topEnd = PriveraRadius.sheet),
        color = colors.card,
        border = BorderStroke(1.dp, colors.hairline),
        modifier = sheetModifier,
    ) {
        // The scroll sits inside the capped height, so calculators taller than the cap scroll
        // within the card instead of overflowing it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter)
                .padding(top = spacing.m, bottom = spacing.xl),
            verticalArrangement = Arrangement.spacedBy(spacing.l),
        ) {
            // singleOrNull yields null for an empty list or for more than one formula. A title
            // therefore moves into the header only when there is exactly one formula and its title
            // is not blank.
            val singleTitle = formulas.singleOrNull()?.title?.takeIf { it.isNotBlank() }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(spacing.xs),
                ) {
                    SectionLabel(text = "Расчёт по формуле", contentColor = subject.content)
                    singleTitle?.let {
                        Text(it, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
                // The panel keeps no open or closed state of its own; closing depends entirely on
                // what the caller does in onClose.
                IconButton(
                    onClick = onClose,
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = colors.well,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                ) { Icon(Icons.Outlined.Close, contentDescription = "Закрыть") }
            }

            // A divider goes before every formula but the first. Titles are drawn per calculator
            // only when the header shows none, so a single title never appears twice.
            formulas.forEachIndexed { index, formula ->
                if (index > 0) GroupDivider()
                FormulaCalculator(formula, subject, showTitle = singleTitle == null)
            }
        }
    }
}

/**
 * How tall the calculator card may grow, given the height available to it: that height less
 * 160dp, but never less than 420dp.
 */
fun calculatorPanelCap(available: Dp): Dp = maxOf(available - 160.dp, 420.dp)

/**
 * One formula's calculator: the equation, a field per variable, and the answer once exactly one
 * field is left empty.
 */
@Composable
private fun FormulaCalculator(formula: Formula, subject: SubjectColors, showTitle: Boolean) {
    val spacing = PriveraTheme.spacing
    val colors = PriveraTheme.colors

    // What the user typed, keyed by variable name.
    val values = remember(formula) { mutableStateMapOf<String, String>() }
    // Both derived states are remembered per formula, so a new formula starts with an empty map.
    // They read the snapshot map, so any edit to values recomputes outcome and outOfRangeNames
    // without extra wiring.
    val outcome = remember(formula) { derivedStateOf { FormulaInput.solve(formula, values) } }
    // Names of variables whose entered values are out of bounds.
    val outOfRangeNames = remember(formula) { derivedStateOf { FormulaInput.outOfBounds(formula, values) } }

    Column(verticalArrangement = Arrangement.spacedBy(spacing.m)) {
        // A blank title is never drawn, even when the header leaves titles to the calculators.
        if (showTitle && formula.title.isNotBlank()) {
            Text(formula.title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
        }

        // The equation is shown for display only, with ` * ` rendered as a dot by displayEquation.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(subject.container, MaterialTheme.shapes.medium)
                .padding(horizontal = spacing.l, vertical = spacing.m),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = displayEquation(formula.equation),
                style = PriveraTheme.text.formulaLarge,
                color = subject.content,
                textAlign = TextAlign.Center,
            )
        }

        // Variables still left empty.
        val blanks = formula.variables.filter { values[it.name].isNullOrBlank() }

        // A field counts as solved only when the outcome is Found and its name matches this
        // variable; the solved field shows the formatted result, not the map entry, which stays
        // absent. For example, with variables a, b and c and only a and b filled in, blanks is
        // [c]. So c is awaiting, and if solve returns Found for c, its field shows the result. A
        // field is marked as an error when its text fails FormulaInput.parse or when its name is
        // listed by outOfBounds.
        formula.variables.forEach { variable ->
            val solved = (outcome.value as? Outcome.Found)?.takeIf { it.name == variable.name }
            // A solved variable shows the computed value; the others show what was typed.
            VariableField(
                variable = variable,
                value = solved?.let { formatResult(it.value) } ?: values[variable.name].orEmpty(),
                onValueChange = { new ->
                    if (new.isBlank()) values.remove(variable.name) else values[variable.name] = new
                },
                computed = solved != null,
                awaiting = blanks.size == 1 && blanks.first() == variable,
                isError = values[variable.name]?.let { FormulaInput.parse(it) == null } == true ||
                    variable.name in outOfRangeNames.value,
                subject = subject,
            )
        }

        // Exactly one of three things follows the fields: an answer card for Found, a highlighted
        // message for Impossible, or nothing for NeedMore.
        when (val result = outcome.value) {
            is Outcome.Found -> {
                // If no variable has the solved name, the unit is empty and nothing is appended.
                val unit = formula.variables.firstOrNull { it.name == result.name }?.unit.orEmpty()
                // The answer reads as name, equals sign and formatted value. A non-blank unit
                // follows after a single space.
                AnswerCard(containerColor = colors.well, labelColor = colors.muted) { Text("${result.name} = ${formatResult(result.value)}${if (unit.isNotBlank()) " $unit" else ""}", style = PriveraTheme.text.formulaLarge, color = MaterialTheme.colorScheme.onSurface) }
            }
            is Outcome.Impossible -> Text(
                text = result.message,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.attention,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.attentionContainer, MaterialTheme.shapes.medium)
                    .padding(horizontal = spacing.l, vertical = spacing.m),
            )
            // NeedMore adds nothing here; only the hint below is shown.
            Outcome.NeedMore -> Unit
        }

        // The hint about leaving one field empty shows in every case except Found, including when
        // the outcome is Impossible.
        if (outcome.value !is Outcome.Found) {
            Text(
                "Оставьте пустым одно поле — его и посчитаем",
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** One labelled input: the symbol in a tile, the label above, the unit trailing. */
@Composable
private fun VariableField(
    variable: FormulaVariable,
    value: String,
    onValueChange: (String) -> Unit,
    computed: Boolean,
    awaiting: Boolean,
    isError: Boolean,
    subject: SubjectColors,
) {
    val spacing = PriveraTheme.spacing
    val colors = PriveraTheme.colors

    // A label is drawn above the field only when it is not blank.
    Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
        if (variable.label.isNotBlank()) {
            Text(variable.label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The field is read-only only while it shows the computed value; once the outcome changes
        // and this variable is no longer the solved one, it becomes editable again. Clearing a
        // field sends blank text to onValueChange, which removes the map entry so the variable
        // counts as blank again. Whitespace-only input never stays stored.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            readOnly = computed,
            singleLine = true,
            textStyle = PriveraTheme.text.mono,
            isError = isError,
            placeholder = { Text(if (awaiting) "найдём" else "введите", style = PriveraTheme.text.mono) },
            leadingIcon = {
                Box(
                    // Symbol tile, at least 40dp square, filled with the subject colour once solved.
                    modifier = Modifier
                        .padding(start = spacing.s)
                        .heightIn(min = 40.dp)
                        .widthIn(min = 40.dp)
                        .background(if (computed) subject.content else colors.well, MaterialTheme.shapes.small)
                        .padding(horizontal = spacing.xs),
                    contentAlignment = Alignment.Center,
                ) {
                    // Once the field is solved, the symbol's colours swap: card-coloured text on a
                    // tile filled with the subject colour.
                    Text(
                        text = variable.name,
                        style = PriveraTheme.text.formula.copy(fontStyle = FontStyle.Italic),
                        color = if (computed) colors.card else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                    )
                }
            },
            suffix = {
                if (variable.unit.isNotBlank()) {
                    // The suffix slot stays empty when the variable has no unit.
                    Text(variable.unit, style = MaterialTheme.typography.bodyMedium)
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = MaterialTheme.shapes.medium,
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = if (computed) subject.content else colors.hairline,
                focusedBorderColor = subject.content,
                unfocusedContainerColor = if (computed) subject.container else colors.card,
                focusedContainerColor = if (computed) subject.container else colors.card,
                cursorColor = subject.content,
                focusedPlaceholderColor = colors.muted,
                unfocusedPlaceholderColor = colors.muted,
                focusedSuffixColor = colors.muted,
                unfocusedSuffixColor = colors.muted,
            ),
        )
    }
}

/** The equation with each ` * ` shown as a multiplication dot. */
private fun displayEquation(equation: String): String = equation.replace(" * ", " · ")
