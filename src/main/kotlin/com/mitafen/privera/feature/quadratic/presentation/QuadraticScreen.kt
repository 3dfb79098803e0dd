/*
 * Renders the quadratic equation tool and forwards user input to a QuadraticStore, whose state it
 * collects and redraws. Each coefficient edit is sent as a SetCoefficient intent with the field's
 * index. The store's result is either a problem message or a Done layout that holds solution
 * lines, step captions, an answer and an optional graph. Step navigation buttons go through act,
 * which clears text focus before dispatching. The only state kept here rather than in the store is
 * the graph's square toggle and each field's focus flag.
 */
package com.mitafen.privera.feature.quadratic.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.components.graph.GraphView
import com.mitafen.privera.core.quadratic.QuadraticResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.feature.mathtool.LabeledCard
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.SolutionCard
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily

/**
 * The position of each label is the index used both to read st.coefficients and to build
 * SetCoefficient, and the last position decides which field gets the Done keyboard action.
 */
private val LABELS = listOf("a", "b", "c")

/** Quadratic equation tool: a/b/c entry in one row, solution card, answer card, graph. */
@Composable
fun QuadraticScreen(store: QuadraticStore, navController: NavController) {
    // Collection follows the lifecycle, so state updates stop while the screen is below the
    // started state and resume afterwards.
    val st by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val mono = monoFamily()

    // Saveable so the graph's square-view choice survives configuration changes. It is kept
    // locally because the store never sees it.
    var showGraphSquare by rememberSaveable { mutableStateOf(false) }

    MathToolScaffold(title = "Квадратное уравнение", navController = navController) {
        CardGroup {
            Column(
                modifier = Modifier.padding(
                    horizontal = 14.dp,
                    vertical = PriveraTheme.spacing.l,
                ),
                verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.m),
                horizontalAlignment = Alignment.Start,
            ) {
                // Entry row: a x² + b x + c = 0 (b and c optional — empty means zero).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each pass draws one field followed by its trailing symbols, so the row reads
                    // a x² + b x + c = 0 left to right.
                    LABELS.forEachIndexed { index, name ->
                        CoefficientField(
                            value = st.coefficients[index],
                            label = name,
                            last = index == LABELS.lastIndex,
                            onDone = { focus.clearFocus() },
                            onChange = {
                                store.dispatch(QuadraticContract.Intent.SetCoefficient(index, it))
                            },
                        )
                        // Index 0 appends x² and a plus, index 1 appends x and a plus, and the
                        // last index closes the equation with = 0.
                        when (index) {
                            0 -> {
                                Variable("x", "²")
                                Formula("+")
                            }

                            1 -> {
                                Variable("x")
                                Formula("+")
                            }

                            else -> Formula("= 0")
                        }
                    }
                }
                ToolHint(
                    text = "Пустое поле b или c — ноль. Коэффициенты можно с запятой: 0,5.",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // A Problem result shows only its message, with no steps or answer. A Done result shows
        // the full solution view.
        when (val r = st.result) {
            is QuadraticResult.Problem -> ToolMessage(r.message)
            is QuadraticResult.Done -> {
                val layout = r.layout
                // Each solution line's own step number is read from its step field, and the
                // store's current step is passed alongside it.
                SolutionCard(lines = layout.lines, step = st.step, stepOf = { it.step }) { line, color ->
                    Text(
                        text = mathText(line.pieces.annotated(), mono),
                        color = color,
                        style = PriveraTheme.text.formula,
                    )
                }
                // The answer and graph appear when step mode is off (null) or on the last step.
                // With three captions, step 3 shows them and step 2 hides them.
                if (st.step == null || st.step == layout.captions.size) {
                    AnswerCard {
                        Text(
                            text = mathText(layout.answer.annotated(), mono),
                            modifier = Modifier.fillMaxWidth(),
                            style = PriveraTheme.text.formulaLarge,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The graph is optional, so a null graph produces no graph card at all.
                    layout.graph?.let { data ->
                        LabeledCard(title = "График") {
                            GraphView(
                                data = data,
                                showSquareGraph = showGraphSquare,
                                onShowSquareGraphChange = { showGraphSquare = it },
                            )
                        }
                    }
                }
                // Every step button routes through act, so the keyboard focus is dropped before
                // the store changes the step.
                StepControls(
                    steps = layout.captions,
                    current = st.step,
                    onStart = { act(focus, store, QuadraticContract.Intent.StartSteps) },
                    onPrevious = { act(focus, store, QuadraticContract.Intent.Back) },
                    onNext = { act(focus, store, QuadraticContract.Intent.Next) },
                    onShowAll = { act(focus, store, QuadraticContract.Intent.ShowAll) },
                )
            }
        }
    }
}

/**
 * Clearing focus first takes the cursor out of any coefficient field before the view switches to
 * another step.
 */
private fun act(focus: FocusManager, store: QuadraticStore, intent: QuadraticContract.Intent) {
    focus.clearFocus()
    store.dispatch(intent)
}

@Composable
private fun Variable(name: String, sup: String = "") {
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(name) }
            append(sup)
        },
        style = PriveraTheme.text.formulaLarge,
    )
}

@Composable
private fun Formula(text: String) {
    Text(text = text, style = PriveraTheme.text.formulaLarge)
}

/**
 * The RowScope receiver allows weight(1f), so the three fields split the width left over after the
 * fixed symbols. The raw text goes to onChange unfiltered, which leaves parsing to the store.
 */
@Composable
private fun RowScope.CoefficientField(
    value: String,
    label: String,
    last: Boolean,
    onDone: () -> Unit,
    onChange: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Updated from onFocusChanged. It only switches the border between the primary and hairline
    // colors.
    var focused by remember { mutableStateOf(false) }
    val textStyle = PriveraTheme.text.mono.copy(
        color = PriveraTheme.colors.math.content,
        textAlign = TextAlign.Center,
    )
    // The ASCII keyboard still offers digits, minus and comma. Fields a and b use Next, which is
    // left to the default handling that moves focus to the following field. Only c uses Done,
    // which calls onDone.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .weight(1f)
            .height(50.dp)
            .onFocusChanged { focused = it.isFocused }
            .semantics { contentDescription = "Коэффициент $label" },
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Ascii,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        cursorBrush = SolidColor(colors.primary),
        decorationBox = { inner ->
            val borderColor = if (focused) colors.primary else PriveraTheme.colors.hairline
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(PriveraTheme.colors.math.container, MaterialTheme.shapes.small)
                    .border(1.5.dp, borderColor, MaterialTheme.shapes.small)
                    .padding(horizontal = PriveraTheme.spacing.xs),
                contentAlignment = Alignment.Center,
            ) {
                // The label acts as a muted placeholder only while the field is empty. It is drawn
                // in the same centered box beneath the inner text field.
                if (value.isEmpty()) {
                    Text(label, style = textStyle.copy(color = PriveraTheme.colors.muted))
                }
                inner()
            }
        },
    )
}
