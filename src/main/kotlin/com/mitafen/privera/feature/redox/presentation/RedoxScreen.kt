/*
 * Renders the redox balancing tool from the store's state: an equation field that dispatches every
 * edit, then either the problem message or the worked solution. Solution shows each section
 * (oxidation-state scheme, electron balance, current equation, answer) only once the current step
 * reaches that section's stage index on RedoxLayout, as tested by reached; a null step shows every
 * section. Step navigation goes through StepControls, whose callbacks clear focus and then
 * dispatch intents. Formulas are typeset with the symbol font returned by rememberLogicFont,
 * through solutionFormula or withSymbols with ARROW.
 */
package com.mitafen.privera.feature.redox.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.components.rememberLogicFont
import com.mitafen.privera.components.withSymbols
import com.mitafen.privera.core.redox.HalfReaction
import com.mitafen.privera.core.redox.RedoxLayout
import com.mitafen.privera.core.redox.RedoxResult
import com.mitafen.privera.core.redox.SchemeSubstance
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel

/**
 * Passed to every withSymbols call in this file; the Scheme divider spells the same character
 * literally, so the two must stay identical.
 */
private const val ARROW = "→"

/** Redox calculator: an equation field and its step-by-step electron balance solution. */
@Composable
fun RedoxScreen(
    store: RedoxStore,
    navController: NavController,
) {
    // Lifecycle-aware collection stops while the screen is below STARTED, and each new state
    // recomposes the whole screen.
    val state by store.state.collectAsStateWithLifecycle()
    val colors = MaterialTheme.colorScheme
    val chemistry = PriveraTheme.colors.chemistry
    val spacing = PriveraTheme.spacing
    // Shared by tap-to-dismiss, the keyboard Done action and every step intent, so each of them
    // hides the keyboard.
    val focus = LocalFocusManager.current
    val symbols = rememberLogicFont()

    // The column consumes the Scaffold padding before imePadding, so the keyboard inset is not
    // added on top of the bar insets already applied; verticalScroll comes after both, so the area
    // left above the keyboard still scrolls.
    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Электронный баланс",
                index = "Инструмент",
                accent = chemistry.content,
                leading = { BackButton(onClick = { navController.popBackStack() }) },
            )
        },
        containerColor = colors.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .pointerInput(Unit) {
                    // A tap on any free space in the column clears focus; the Unit key means the
                    // gesture handler is installed once and never restarted.
                    detectTapGestures(onTap = { focus.clearFocus() })
                }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter, vertical = spacing.xl),
            verticalArrangement = Arrangement.spacedBy(spacing.l),
        ) {
            // The field always shows state.equation, so the store holds the text; each keystroke
            // sends SetEquation. The ASCII keyboard and disabled autocorrect keep formulas such as
            // HNO3 from being altered.
            OutlinedTextField(
                value = state.equation,
                onValueChange = { store.dispatch(RedoxContract.Intent.SetEquation(it)) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = PriveraTheme.text.mono,
                label = { Text("Уравнение") },
                placeholder = { Text("Cu + HNO3 = Cu(NO3)2 + NO + H2O") },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            // Copied into a local so the is-checks below smart-cast it; a property read through
            // the state delegate cannot be smart-cast.
            val resolved = state.result
            when (resolved) {
                is RedoxResult.Problem -> Text(
                    resolved.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
                is RedoxResult.Done -> Solution(
                    layout = resolved.layout,
                    step = state.step,
                    symbols = symbols,
                    onIntent = { intent ->
                        focus.clearFocus()
                        store.dispatch(intent)
                    },
                )
            }
        }
    }
}

/** The solution, revealed up to [step] (null = complete). Changing states are highlighted from [RedoxLayout.changingStep]. */
@Composable
private fun ColumnScope.Solution(
    layout: RedoxLayout,
    step: Int?,
    symbols: FontFamily,
    onIntent: (RedoxContract.Intent) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val chemistry = PriveraTheme.colors.chemistry
    val spacing = PriveraTheme.spacing

    // A layout without a scheme has no oxidation-state section at all; with one, the changing
    // states are coloured only once changingStep is reached.
    layout.scheme?.let { scheme ->
        Section("Степени окисления") {
            Scheme(scheme, highlight = layout.changingStep.reached(step), symbols = symbols)
        }
    }

    // The halves appear at halvesStep, but lcm is passed only from multipliersStep on, and Balance
    // uses a null lcm to hide both the multiplier column and the lcm line. For example, with
    // halvesStep 2 and multipliersStep 3, step 2 shows bare half-reactions and step 3 adds the
    // multipliers.
    if (layout.halvesStep.reached(step)) {
        Section("Электронный баланс") {
            Balance(
                halves = layout.halves,
                lcm = if (layout.multipliersStep.reached(step)) layout.lcm else null,
                formula = { pieces -> solutionFormula(symbols, pieces) },
            )
        }
    }

    // The stage reached so far.
    layout.equations.lastOrNull { step == null || it.step <= step }?.let { reached ->
        CardGroup {
            // Takes the accent colour only when this equation belongs to exactly the current step.
            // With equations at steps 0 and 4, step 4 shows the accented step-4 equation, step 5
            // shows it in plain colour, and a null step never matches. If no equation has been
            // reached, no card is shown.
            Text(
                text = solutionFormula(symbols, reached.pieces),
                modifier = Modifier.padding(horizontal = spacing.l, vertical = 9.dp),
                style = PriveraTheme.text.formula,
                color = if (reached.step == step) chemistry.content else colors.onSurface,
            )
        }
    }

    // The answer is shown when every section is visible or when step equals the caption count. For
    // example, with five captions the answer appears at step 5.
    if (step == null || step == layout.captions.size) {
        AnswerCard(accent = chemistry.content, container = chemistry.container) {
            Text(
                text = solutionFormula(symbols, layout.answer),
                style = PriveraTheme.text.formulaLarge,
                color = chemistry.content,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            // A null roles value means no oxidation state changes, so a fixed non-redox message
            // stands in its place.
            Text(
                text = layout.roles?.annotated() ?: AnnotatedString("Не ОВР: степени окисления не меняются."),
                style = MaterialTheme.typography.bodyMedium,
                color = chemistry.content,
            )
        }
        // The optional note is shown only together with the answer card.
        layout.note?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
        }
    }

    // Receives the captions and the current step, and turns each control into its intent. Captions
    // are plain strings, so they get the symbol font and arrow here.
    StepControls(
        steps = layout.captions,
        step = step,
        onStart = { onIntent(RedoxContract.Intent.StartSteps) },
        onBack = { onIntent(RedoxContract.Intent.Back) },
        onNext = { onIntent(RedoxContract.Intent.Next) },
        onShowAll = { onIntent(RedoxContract.Intent.ShowAll) },
        render = { caption -> AnnotatedString(caption).withSymbols(symbols, ARROW) },
    )
}

/**
 * A titled block: a chemistry-coloured label with its content below, separated by the small
 * spacing.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s)) {
        SectionLabel(title, color = PriveraTheme.colors.chemistry.content)
        content()
    }
}

/** The substances with their oxidation states. */
@Composable
private fun Scheme(substances: List<SchemeSubstance>, highlight: Boolean, symbols: FontFamily) {
    val spacing = PriveraTheme.spacing
    CardGroup {
        // Substances wrap onto new lines when the equation is wider than the screen. Each
        // substance stays in its own Row, so one formula is never split across lines.
        FlowRow(
            modifier = Modifier.padding(horizontal = spacing.l, vertical = spacing.m),
            verticalArrangement = Arrangement.spacedBy(spacing.s),
        ) {
            substances.forEachIndexed { i, substance ->
                Row(verticalAlignment = Alignment.Top, modifier = Modifier.alignBy(LastBaseline)) {
                    if (i > 0) {
                        // Compares the side of this substance with the previous one: same side
                        // gives a plus, a change of side gives the arrow. For example, Cu and HNO3
                        // on the left, then Cu(NO3)2 on the right, gives Cu + HNO3 → Cu(NO3)2.
                        val divider = if (substance.left == substances[i - 1].left) " + " else " → "
                        // The divider has no state, so Cell leaves a blank label row above it. Its
                        // symbol text then shares a baseline with the formulas next to it.
                        Cell(
                            null,
                            AnnotatedString(divider).withSymbols(symbols, ARROW),
                            PriveraTheme.colors.muted,
                            Modifier.alignBy(LastBaseline),
                        )
                    }
                    // A cell is accented only when highlighting is on and that cell changes state.
                    // Otherwise a null stateColor makes Cell fall back to the muted label colour.
                    substance.cells.forEach { cell ->
                        val color = if (highlight && cell.changing) PriveraTheme.colors.chemistry.content else
                            MaterialTheme.colorScheme.onSurface
                        Cell(
                            cell.state,
                            cell.pieces.annotated(),
                            color,
                            Modifier.alignBy(LastBaseline),
                            stateColor = if (highlight && cell.changing) color else null,
                        )
                    }
                }
            }
        }
    }
}

/** State on top, formula below. */
@Composable
private fun Cell(
    state: String?,
    text: AnnotatedString,
    color: Color,
    modifier: Modifier,
    stateColor: Color? = null,
) {
    // Aligning by the last baseline lines up the formula rows, because each column ends with its
    // formula text. A null state prints a single space, which keeps the label row at full height
    // in every column.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = state ?: " ",
            style = MaterialTheme.typography.labelSmall,
            color = stateColor ?: PriveraTheme.colors.muted,
            modifier = Modifier.padding(horizontal = PriveraTheme.spacing.xxs),
        )
        Text(text, style = PriveraTheme.text.formula, color = color)
    }
}

/** The electronic balance: half-reactions with their multipliers, then the [lcm] line. */
@Composable
private fun Balance(
    halves: List<HalfReaction>,
    lcm: String?,
    formula: (List<Piece>) -> AnnotatedString,
) {
    val spacing = PriveraTheme.spacing
    val chemistry = PriveraTheme.colors.chemistry
    CardGroup {
        // A divider is drawn only after a half-reaction that has a multiplier, so halves without
        // one run together in one block.
        halves.forEachIndexed { i, half ->
            if (i > 0 && halves[i - 1].multiplier != null) {
                GroupDivider(Modifier.padding(horizontal = spacing.l))
            }
            // Intrinsic minimum height gives the row a fixed height, which lets the vertical
            // hairline below fill exactly that height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .padding(horizontal = spacing.l, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(formula(half.pieces), style = PriveraTheme.text.formula)
                    // An empty role string adds no caption line under the formula.
                    if (half.role.isNotEmpty()) {
                        Text(half.role, style = MaterialTheme.typography.bodySmall, color = PriveraTheme.colors.muted)
                    }
                }
                // The hairline and multiplier column appear only when lcm is given; a half with no
                // multiplier gets an empty cell of the same width, so the columns stay aligned.
                lcm?.let {
                    Box(
                        modifier = Modifier
                            .padding(horizontal = spacing.m)
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(PriveraTheme.colors.hairline),
                    )
                    Text(
                        text = half.multiplier?.toString().orEmpty(),
                        style = PriveraTheme.text.monoLarge,
                        color = chemistry.content,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.width(spacing.xxl),
                    )
                }
            }
        }
        // The lcm line closes the card, set off by a divider, and only from the multiplier step
        // on.
        lcm?.let { line ->
            GroupDivider(Modifier.padding(horizontal = spacing.l))
            Text(
                line,
                style = PriveraTheme.text.mono,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = spacing.l, vertical = 9.dp),
            )
        }
    }
}

/** A stage at this step is shown once [step] reaches it; a null [step] shows every stage. */
private fun Int?.reached(step: Int?): Boolean = this != null && (step == null || step >= this)

/** The typeset solution text with symbols and the arrow. */
internal fun solutionFormula(symbols: FontFamily, pieces: List<Piece>): AnnotatedString =
    pieces.annotated().withSymbols(symbols, ARROW)
