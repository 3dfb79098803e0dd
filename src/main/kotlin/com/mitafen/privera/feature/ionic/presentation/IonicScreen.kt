/*
 * Renders a chemistry tool that turns a typed molecular equation into its full and net ionic
 * forms, revealed step by step. The screen reads state from an IonicStore, shows the input field,
 * and draws either the store's problem message or a Solution built from the computed IonicLayout.
 * Typing dispatches SetEquation, and the step controls dispatch StartSteps, Back, Next and ShowAll
 * through look, which clears focus first. A null step means every section is shown at once, and a
 * number means only the sections whose step has been reached are shown. Equations are turned into
 * AnnotatedString pieces, and struck terms are dimmed and crossed out.
 */
package com.mitafen.privera.feature.ionic.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.components.rememberLogicFont
import com.mitafen.privera.core.calculus.markup
import com.mitafen.privera.core.ionic.IonEquation
import com.mitafen.privera.core.ionic.IonTerm
import com.mitafen.privera.core.ionic.IonicLayout
import com.mitafen.privera.core.ionic.IonicResult
import com.mitafen.privera.core.ionic.SubstanceRow
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel

/**
 * Entry composable for the screen, and all of its input and output goes through store.
 */
@Composable
fun IonicScreen(store: IonicStore, navController: NavController) {
    // Collection follows the lifecycle, so state updates stop while the screen is not at least
    // started.
    val state by store.state.collectAsStateWithLifecycle()
    val scheme = MaterialTheme.colorScheme
    val chemistry = PriveraTheme.colors.chemistry
    val spacing = PriveraTheme.spacing
    val focus = LocalFocusManager.current

    // The Fonts value is built from the logic font plus the theme's body font family, and falls
    // back to FontFamily.Default when the theme sets none; every annotated string below passes
    // through its apply.
    val family = rememberLogicFont()
    val fontFamily = MaterialTheme.typography.bodyLarge.fontFamily ?: FontFamily.Default
    val fonts = Fonts(family, fontFamily)

    // The back button's lambda is remembered on navController so it keeps its identity across
    // recompositions.
    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Ионные уравнения",
                subject = "Инструмент",
                subjectColor = chemistry.content,
                leading = { BackButton(remember(navController) { { navController.popBackStack() } }) },
            )
        },
        containerColor = scheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .pointerInput(Unit) { detectTapGestures { focus.clearFocus() } }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter, vertical = spacing.xl),
            verticalArrangement = Arrangement.spacedBy(spacing.l),
        ) {
            OutlinedTextField(
                value = state.equation,
                onValueChange = remember(store) {
                    { store.dispatch(IonicContract.Intent.SetEquation(it)) }
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = PriveraTheme.text.mono,
                label = { Text("Уравнение") },
                placeholder = { Text("BaCl2 + Na2SO4") },
                supportingText = { Text("Введите молекулярное уравнение") },
                keyboardOptions = KeyboardOptions(
                    autoCorrect = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )

            // A Problem result shows only its message, and a Done result shows the staged solution
            // at the current step.
            when (val result = state.result) {
                is IonicResult.Problem -> {
                    Text(
                        text = result.message,
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                is IonicResult.Done -> Solution(
                    result.layout, state.step, fonts,
                    onIntent = remember(focus, store) { { intent: IonicContract.Intent -> look(focus, store, intent) } },
                )
            }
        }
    }
}

/**
 * Shows only the sections whose step has been reached, with the answer card and the step controls
 * at the end.
 */
@Composable
private fun ColumnScope.Solution(
    layout: IonicLayout,
    step: Int?,
    fonts: Fonts,
    onIntent: (IonicContract.Intent) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val chemistry = PriveraTheme.colors.chemistry
    val muted = PriveraTheme.colors.muted
    Section("Молекулярное уравнение") {
        // The molecular equation is always visible and is highlighted only on step 1.
        EquationCard(fonts.apply(equationAnnotated(layout.molecular, strike = false, muted = muted)), current = isCurrent(step, 1))
    }
    // A null rowsStep hides the substance table entirely, even when every section is shown.
    if (reached(step, layout.rowsStep)) {
        Section("Что пишем ионами") { Rows(layout.rows) }
    }
    if (reached(step, layout.fullStep)) {
        Section("Полное ионное уравнение") {
            // Before struckStep the plain full equation is shown; from that step on, layout.struck
            // replaces it and strike styling is switched on.
            val struck = reached(step, layout.struckStep)
            EquationCard(
                fonts.apply(equationAnnotated(if (struck) layout.struck else layout.full, strike = struck, muted = muted)),
                current = isCurrent(step, layout.fullStep) || isCurrent(step, layout.struckStep),
            )
        }
    }
    if (reached(step, layout.netStep)) {
        // Once reducedStep is reached, the reduced form replaces the net one. If reducedStep is
        // null, reached returns false and the net form stays. When the chosen equation is null,
        // the whole section is left out.
        val shown = if (reached(step, layout.reducedStep)) layout.reduced else layout.net
        if (shown != null) {
            Section("Сокращённое ионное уравнение") {
                EquationCard(
                    fonts.apply(equationAnnotated(shown, strike = false, muted = muted)),
                    current = isCurrent(step, layout.netStep) || isCurrent(step, layout.reducedStep),
                )
            }
        }
    }

    // The answer appears when all steps are shown, or on the step whose number equals the caption
    // count. For example, with 4 captions it appears at step 4 and not at step 3.
    if (step == null || step == layout.captions.size) {
        AnswerCard(
            label = null, score = null,
            container = chemistry.container,
            accent = chemistry.content,
        ) {
            // The answer formula is optional, and the explanatory line below it is always drawn.
            layout.answer?.let {
                Text(
                    text = fonts.apply(annotated(it.pieces)),
                    style = PriveraTheme.text.formulaLarge,
                    color = chemistry.content,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
            // A sign gets a period appended and goes through markup; without one, a fixed message
            // says that all ions stayed in solution and no reaction takes place.
            Text(
                text = layout.sign?.let { fonts.apply(annotated(markup("$it."))) }
                    ?: AnnotatedString("Все ионы остались в растворе — реакция не идёт."),
                style = MaterialTheme.typography.bodyMedium,
                color = chemistry.content,
            )
        }
        layout.note?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant) }
    }

    // Each callback is remembered on onIntent, and captions are rendered through markup, annotated
    // and the fonts, the same path the sign line uses.
    StepControls(
        captions = layout.captions, step = step,
        onStart = remember(onIntent) { { onIntent(IonicContract.Intent.StartSteps) } },
        onBack = remember(onIntent) { { onIntent(IonicContract.Intent.Back) } },
        onNext = remember(onIntent) { { onIntent(IonicContract.Intent.Next) } },
        onShowAll = remember(onIntent) { { onIntent(IonicContract.Intent.ShowAll) } },
        renderCaption = remember(fonts) { { fonts.apply(annotated(markup(it))) } },
    )
}

/**
 * Writes the left side, then the arrow with a space on each side, then the right side.
 */
private fun equationAnnotated(eq: IonEquation, strike: Boolean, muted: androidx.compose.ui.graphics.Color) = buildAnnotatedString {
    appendSide(strike, muted, eq.left)
    append(" $ARROW ")
    appendSide(strike, muted, eq.right)
}

/** Одна сторона уравнения; при [strike] сокращаемые члены приглушены и зачёркнуты. */
private fun AnnotatedString.Builder.appendSide(strike: Boolean, muted: androidx.compose.ui.graphics.Color, terms: List<IonTerm>) {
    // Terms are joined with " + ", and no separator comes before the first term.
    terms.forEachIndexed { i, t ->
        if (i > 0) append(" + ")
        val rest = t.rest
        // A term is crossed out only when the caller asked for strike styling and the term itself
        // is marked struck. Its rest text follows in parentheses outside the struck span, so that
        // text stays readable.
        if (strike && t.struck) {
            withStyle(SpanStyle(color = muted, textDecoration = TextDecoration.LineThrough)) { append(annotated(t.pieces)) }
            if (rest != null) append(" ($rest)")
        } else {
            append(annotated(t.pieces))
        }
    }
}

private const val ARROW = "→"

/**
 * Returns false whenever at is null. Otherwise a null step counts as every step reached. For
 * example, step 2 with at 3 gives false, and step 3 or a null step gives true.
 */
private fun reached(step: Int?, at: Int?) = at != null && (step == null || step >= at)

/**
 * Only true while stepping through (step is not null) and the section's own step is exactly the
 * current one.
 */
private fun isCurrent(step: Int?, at: Int?) = step != null && at != null && at == step

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s)) {
        SectionLabel(title, accent = PriveraTheme.colors.chemistry.content)
        content()
    }
}

@Composable
private fun EquationCard(text: AnnotatedString, current: Boolean) {
    // The current equation takes the chemistry accent color, and the others use the normal surface
    // text color.
    CardGroup {
        Text(
            text = text,
            style = PriveraTheme.text.formula,
            color = if (current) PriveraTheme.colors.chemistry.content else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = PriveraTheme.spacing.l, vertical = 9.dp),
        )
    }
}

@Composable
private fun Rows(rows: List<SubstanceRow>) {
    val spacing = PriveraTheme.spacing
    CardGroup {
        // Dividers go between rows only, so a single row has none.
        rows.forEachIndexed { i, substanceRow ->
            if (i > 0) GroupDivider(Modifier.padding(horizontal = spacing.l))
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.l, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Вещество и то, как его записываем; ниже — пояснение мелким шрифтом.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = annotated(substanceRow.pieces),
                        style = PriveraTheme.text.formula,
                        modifier = Modifier.weight(1f),
                    )
                    // The label takes the chemistry accent when the substance is written as ions,
                    // and the muted variant color otherwise.
                    Text(
                        substanceRow.what,
                        style = MaterialTheme.typography.labelLarge,
                        color = if (substanceRow.ions) PriveraTheme.colors.chemistry.content
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    substanceRow.why,
                    style = MaterialTheme.typography.bodySmall,
                    color = PriveraTheme.colors.muted,
                )
            }
        }
    }
}

private const val MARKS = "↓↑"

/** Снимает фокус с поля ввода и передаёт намерение в store. */
internal fun look(focus: androidx.compose.ui.focus.FocusManager, store: IonicStore, intent: IonicContract.Intent) {
    // Focus is cleared before the intent goes to the store, so the keyboard closes whatever the
    // intent does.
    focus.clearFocus()
    store.dispatch(intent)
}
