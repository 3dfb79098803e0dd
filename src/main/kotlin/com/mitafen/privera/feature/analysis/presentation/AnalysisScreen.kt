/*
 * Renders the function-study tool: a field for f(x) with a small symbol keypad, two fields for the
 * interval ends, and a switch for the full study. Below these it shows either an error message or
 * the stepwise result with its answer and graph. Input and results live in the store's state,
 * which the screen collects and changes only by dispatching AnalysisContract intents. The function
 * field also keeps a local TextFieldValue so its caret survives keypad inserts. On first entry the
 * route's full value is dispatched once, and the switch and step actions go through a helper that
 * clears focus before dispatching.
 */
package com.mitafen.privera.feature.analysis.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.components.graph.GraphView
import com.mitafen.privera.components.rememberLogicFont
import com.mitafen.privera.components.withSymbols
import com.mitafen.privera.core.calculus.AnalysisBlock
import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.feature.mathtool.LabeledCard
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.ToolSwitch
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.feature.mathtool.toolFieldColors
import com.mitafen.privera.navigation.AnalysisRoute

/**
 * Function study: input of f(x) and an interval, then the stepwise result,
 * the answer and the graph.
 */
@Composable
fun AnalysisScreen(route: AnalysisRoute, store: AnalysisStore, navController: NavController) {
    // Recomposes on each new store state, and collection pauses while the lifecycle is below
    // STARTED.
    val s by store.state.collectAsStateWithLifecycle()
    val c = MaterialTheme.colorScheme
    val mono = monoFamily()
    val focus = LocalFocusManager.current
    // The graph's square flag uses rememberSaveable, so it survives configuration changes, unlike
    // field and target below, which use plain remember.
    var squareGraph by rememberSaveable { mutableStateOf(false) }

    val symbolFont = rememberLogicFont()
    // The function field keeps its own caret so keypad inserts land where the user is typing.
    var field by remember {
        // Seeded from the store only on first composition, with the caret at the end; after that
        // the field drives the store, not the reverse.
        mutableStateOf(TextFieldValue(s.function, TextRange(s.function.length)))
    }
    // Records which input last gained focus, starting at the function field, so the keypad knows
    // where to write.
    var target by remember { mutableStateOf(InsertTarget.FUNCTION) }
    // Every function change, whether typed or from the keypad, passes through this gate. A value
    // longer than AnalysisStore.MAX_FUNCTION is dropped whole, so neither the local field nor the
    // store changes and the previous text stays.
    val edit = { value: TextFieldValue ->
        if (value.text.length <= AnalysisStore.MAX_FUNCTION) {
            // The full TextFieldValue is kept locally so the caret and selection persist, while
            // the store receives only the plain text.
            field = value
            store.dispatch(AnalysisContract.Intent.SetFunction(value.text))
        }
    }

    // Keyed on Unit, so the route is applied once when the screen enters composition rather than
    // on every recomposition.
    LaunchedEffect(Unit) { store.dispatch(AnalysisContract.Intent.ApplyRoute(route.full)) }

    // Used by the switch and step controls: focus is cleared before dispatching so no field stays
    // in edit mode while the shown result changes.
    val look = { intent: AnalysisContract.Intent ->
        focus.clearFocus()
        store.dispatch(intent)
    }

    MathToolScaffold("Анализ функции", navController) {
        CardGroup {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.m),
            ) {
                // Bound to the local field rather than s.function, so typed text and keypad
                // inserts share one caret; gaining focus makes it the keypad target.
                OutlinedTextField(
                    value = field, onValueChange = edit,
                    label = null,
                    placeholder = {
                        Text("x^3 − 3x", color = PriveraTheme.colors.muted)
                    },
                    leadingIcon = {
                        Text(
                            "f(x) =",
                            style = PriveraTheme.text.formula.copy(fontStyle = FontStyle.Italic),
                            color = PriveraTheme.colors.math.content,
                            modifier = Modifier.padding(start = PriveraTheme.spacing.xs),
                        )
                    },
                    singleLine = true, enabled = true,
                    textStyle = PriveraTheme.text.mono,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next,
                    ),
                    colors = toolFieldColors(),
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.fillMaxWidth()
                        .semantics { contentDescription = "Функция f(x)" }
                        .onFocusChanged { if (it.isFocused) target = InsertTarget.FUNCTION },
                )

                // Keypad row: inserts go into whichever field was focused last.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each key gets weight 1, so all INSERTS entries share the row width equally.
                    INSERTS.forEach { (label, symbol) ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(PriveraTheme.spacing.touch)
                                .clip(MaterialTheme.shapes.small)
                                .background(PriveraTheme.colors.well)
                                // Keys never take focus away from the field being edited.
                                .focusProperties { canFocus = false }
                                .clickable(role = Role.Button) {
                                    // Only the function field inserts at the caret. The interval
                                    // ends have no caret state here, so a symbol is appended to
                                    // the end of s.from or s.to.
                                    when (target) {
                                        // Routed through edit, so the length cap applies to keypad
                                        // inserts too.
                                        InsertTarget.FUNCTION -> edit(field.insert(symbol))
                                        // Nothing here limits length; the concatenated text goes
                                        // straight to the store.
                                        InsertTarget.FROM -> store.dispatch(
                                            AnalysisContract.Intent.SetFrom(s.from + symbol)
                                        )
                                        InsertTarget.TO -> store.dispatch(
                                            AnalysisContract.Intent.SetTo(s.to + symbol)
                                        )
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) { Text(label, style = PriveraTheme.text.mono, color = c.onSurface, maxLines = 1) }
                    }
                }
                ToolHint(
                    "Например, x^3 − 3x, (x^2 + 49)/x, " +
                        "(2x − 7)e^(x − 3) или 15x − 2x√x. Степень — до 6.",
                )
                GroupDivider()
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
                ) {
                    Text("На отрезке", style = MaterialTheme.typography.bodyMedium, color = c.onSurfaceVariant)
                    Bracket("[")
                    // Focusing this end redirects keypad inserts to it, and each change is
                    // dispatched as raw text.
                    EndField(
                        value = s.from, placeholder = "a", description = "Начало отрезка",
                        action = ImeAction.Next,
                        onFocus = { target = InsertTarget.FROM },
                    ) { store.dispatch(AnalysisContract.Intent.SetFrom(it)) }
                    Bracket(";")
                    // Only this last field handles Done, which just clears focus; the first field
                    // uses Next with no onDone of its own.
                    EndField(
                        value = s.to, placeholder = "b", description = "Конец отрезка",
                        action = ImeAction.Done, onDone = { focus.clearFocus() },
                        onFocus = { target = InsertTarget.TO },
                    ) { store.dispatch(AnalysisContract.Intent.SetTo(it)) }
                    Bracket("]")
                }
                // The new value negates s.full as read at this composition, and goes through look
                // so focus is cleared first.
                FullStudySwitch(checked = s.full) { look(AnalysisContract.Intent.SetFull(!s.full)) }
            }
        }

        // A Problem shows only its message, in onSurfaceVariant when marked incomplete and in the
        // error colour otherwise.
        when (val result = s.result) {
            is AnalysisResult.Problem -> ToolMessage(
                result.message,
                if (result.incomplete) c.onSurfaceVariant else c.error,
            )
            is AnalysisResult.Done -> {
                // A problem with the interval does not hide the study; it is printed above the
                // blocks with the same incomplete-versus-error colouring.
                result.segmentProblem?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (result.segmentIncomplete) c.onSurfaceVariant else c.error,
                    )
                }
                val layout = result.layout
                // A null step means the whole study is shown at once; otherwise it is the current
                // position among the captions.
                val shown = s.step
                AnalysisBlocks(layout, shown, symbolFont)
                // The answer and graph appear only when everything is shown: with no step
                // selected, or with the step equal to the caption count. For example, with 5
                // captions they show at step 5 but not at step 4.
                if (shown == null || shown == layout.captions.size) {
                    AnswerCard {
                        // The same symbol set is passed here and for the step captions, so those
                        // characters are rendered alike in both places.
                        Text(
                            layout.answer.annotated().mathText(mono)
                                .withSymbols(symbolFont, "′″∪→"),
                            style = PriveraTheme.text.formula,
                        )
                    }
                    // A card is drawn only for exactly one Graph block; with none or with several,
                    // singleOrNull yields null and no graph appears.
                    layout.blocks.filterIsInstance<AnalysisBlock.Graph>().singleOrNull()?.let { graph ->
                        LabeledCard("График") {
                            // GraphView reports square-mode changes through the callback, and the
                            // screen keeps the flag so it persists across state updates.
                            GraphView(graph.sketch, squareGraph) { squareGraph = it }
                        }
                    }
                }
                // Step-by-step controls over the captions of the study.
                StepControls(
                    layout.captions, shown,
                    { look(AnalysisContract.Intent.StartSteps) },
                    { look(AnalysisContract.Intent.Back) },
                    { look(AnalysisContract.Intent.Next) },
                    { look(AnalysisContract.Intent.ShowAll) },
                ) {
                    // Each caption is turned into annotated text with the same symbol handling as
                    // the answer.
                    AnnotatedString(it).withSymbols(symbolFont, "′″∪→")
                }
            }
        }
    }
}

/** Fixed bracket or separator around the interval fields. */
@Composable
private fun Bracket(text: String) = Text(
    text, style = PriveraTheme.text.formulaLarge, color = PriveraTheme.colors.muted,
)

/**
 * Fixed-width, centred, single-line field for one interval end: its text comes from the caller and
 * every change goes back through onChange, gaining focus is reported through onFocus, and only the
 * Done IME action calls onDone.
 */
@Composable
private fun EndField(
    value: String, placeholder: String, description: String, action: ImeAction,
    onDone: () -> Unit = {}, onFocus: () -> Unit = {},
    onChange: (String) -> Unit,
) = OutlinedTextField(
    value = value, onValueChange = onChange,
    label = null,
    placeholder = {
        Text(
            placeholder,
            style = PriveraTheme.text.mono.copy(textAlign = TextAlign.Center),
            color = PriveraTheme.colors.muted,
            modifier = Modifier.fillMaxWidth(),
        )
    },
    singleLine = true, enabled = true,
    textStyle = PriveraTheme.text.mono.copy(textAlign = TextAlign.Center),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = action),
    keyboardActions = KeyboardActions(onDone = { onDone() }),
    colors = toolFieldColors(),
    shape = MaterialTheme.shapes.small,
    modifier = Modifier.width(88.dp)
        .semantics { contentDescription = description }
        .onFocusChanged { if (it.isFocused) onFocus() },
)

/**
 * Labelled switch for the full study; the caller supplies the checked state and decides what a
 * toggle dispatches.
 */
@Composable
private fun FullStudySwitch(checked: Boolean, onToggle: () -> Unit) {
    ToolSwitch(
        "Полное исследование",
        "ещё асимптоты, выпуклость и точки перегиба",
        checked,
        onToggle,
    )
}

// Keypad keys: shown label to inserted text.
private val INSERTS = listOf(
    "x" to "x",
    "^" to "^",
    "(" to "(",
    ")" to ")",
    "√" to "√",
    "π" to "π",
    "log" to "log_",
)
