/*
 * Renders the subnet-mask tool screen, where the user enters two addresses and gets either a
 * problem note or a step-by-step solution with a final answer. Data moves one way: user actions
 * become SubnetContract intents sent to store.dispatch, and the store's state flow comes back as
 * the state that drives recomposition. The route's mode is sent as an Open intent whenever the
 * route changes, and mode, field text, result and step are all read from that state. Most actions
 * clear focus first, so the soft keyboard closes before the screen changes.
 */
package com.mitafen.privera.feature.subnet.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.SubjectAccent
import com.mitafen.privera.core.subnet.SubnetMode
import com.mitafen.privera.core.subnet.SubnetResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.navigation.SubnetRoute

@Composable
fun SubnetScreen(
    route: SubnetRoute,
    store: SubnetStore,
    navController: NavController,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so hidden
    // screens do not process state updates.
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val spacing = PriveraTheme.spacing
    val subject = PriveraTheme.colors.informatics

    // Keyed on route, this runs on first composition and again only when a different route
    // arrives. It sends that route's mode to the store, and until the store handles it the screen
    // shows whatever state the store already held.
    LaunchedEffect(route) {
        store.dispatch(SubnetContract.Intent.Open(route.mode))
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            NotebookHeader(
                title = "Маска сети",
                subtitle = "Инструмент",
                accent = subject.content,
                navigation = { BackButton { navController.popBackStack() } },
            )
        },
    ) { padding ->
        SubjectAccent(subject) {
            // Modifier order matters here. Scaffold padding is applied and then consumed, so
            // imePadding adds only the keyboard height not already covered. A tap anywhere clears
            // focus, and scrolling sits inside the keyboard-reduced area so fields can still be
            // reached.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding()
                    .pointerInput(Unit) { detectTapGestures { focus.clearFocus() } }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = spacing.gutter)
                    .padding(top = spacing.xl, bottom = spacing.section),
                verticalArrangement = Arrangement.spacedBy(spacing.l),
            ) {
                // Tab index and enum ordinal are used interchangeably in both directions, so tab
                // order always follows the declaration order of SubnetMode.entries.
                SegmentedTabs(
                    labels = SubnetMode.entries.map { it.title },
                    selected = state.mode.ordinal,
                    onSelect = { index ->
                        focus.clearFocus()
                        store.dispatch(SubnetContract.Intent.SetMode(SubnetMode.entries[index]))
                    },
                )

                // Поле подсвечивается только при ошибке в полностью введённых данных.
                val problem = (state.result as? SubnetResult.Problem)
                    ?.takeIf { !it.incomplete }

                CardGroup {
                    Column(
                        modifier = Modifier.padding(spacing.l),
                        verticalArrangement = Arrangement.spacedBy(spacing.m),
                    ) {
                        // Field numbers in the problem are matched by hand: 1 marks this field, 2
                        // the next one, and any other value marks neither. Its Next key moves
                        // focus down to the second field.
                        AddressField(
                            label = state.mode.first,
                            value = state.first,
                            isError = problem?.field == 1,
                            last = false,
                            onChange = { store.dispatch(SubnetContract.Intent.SetFirst(it)) },
                            onAction = { focus.moveFocus(FocusDirection.Down) },
                        )
                        // As the last field it shows Done, which clears focus and closes the
                        // keyboard instead of moving on.
                        AddressField(
                            label = state.mode.second,
                            value = state.second,
                            isError = problem?.field == 2,
                            last = true,
                            onChange = { store.dispatch(SubnetContract.Intent.SetSecond(it)) },
                            onAction = { focus.clearFocus() },
                        )
                        // The hint changes with the mode and explains what the two fields mean
                        // together.
                        Text(
                            text = hint(state.mode),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Only Problem and Done are drawn; any other result leaves nothing below the input
                // card.
                when (val result = state.result) {
                    is SubnetResult.Problem ->
                        ProblemNote(result.message, incomplete = result.incomplete)

                    is SubnetResult.Done -> {
                        val layout = result.layout
                        val step = state.step
                        SectionLabel("Решение", modifier = Modifier.padding(top = spacing.s))
                        CardGroup {
                            Column(
                                modifier = Modifier.padding(spacing.l),
                                verticalArrangement = Arrangement.spacedBy(spacing.m),
                            ) {
                                // The current step is passed along with the layout, so the
                                // solution blocks can follow the same step that StepControls
                                // changes.
                                SubnetBlocks(layout, step)
                            }
                        }
                        // The answer appears when step is null or has reached captions.size. For
                        // example, with 3 captions it is hidden at steps 0 to 2 and shown at step
                        // 3.
                        if (step == null || step == layout.captions.size) {
                            AnswerCard {
                                Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                                    // Each answer line is a separate Text, so the layout decides
                                    // how the answer is split into lines.
                                    layout.answer.forEach { line ->
                                        Text(
                                            text = line,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                }
                            }
                        }
                        // Each callback clears focus before it dispatches, so the keyboard is gone
                        // before the step view changes.
                        StepControls(
                            captions = layout.captions,
                            step = step,
                            onSolveStep = { focus.clearFocus(); store.dispatch(SubnetContract.Intent.StartSteps) },
                            onBack = { focus.clearFocus(); store.dispatch(SubnetContract.Intent.Back) },
                            onNext = { focus.clearFocus(); store.dispatch(SubnetContract.Intent.Next) },
                            onShowAll = { focus.clearFocus(); store.dispatch(SubnetContract.Intent.ShowAll) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * As an expression-bodied when over the enum with no else branch, adding a SubnetMode entry fails
 * to compile until it gets its own hint here.
 */
private fun hint(mode: SubnetMode): String = when (mode) {
    SubnetMode.MASK -> "Маску можно ввести и числом единиц: 255.255.240.0, /20 или 20."
    SubnetMode.NETWORK -> "Какой может быть маска, если узлу соответствует этот адрес сети."
    SubnetMode.HOSTS -> "Наибольшее число единиц маски, при котором оба узла в одной сети."
}

/**
 * The Decimal keyboard is used so that dots can be typed in addresses. Both onNext and onDone call
 * onAction, and imeAction picks which key is shown, so the caller decides what that key does.
 */
@Composable
private fun AddressField(
    label: String,
    value: String,
    isError: Boolean,
    last: Boolean,
    onChange: (String) -> Unit,
    onAction: () -> Unit,
) {
    val colors = PriveraTheme.colors
    // All three container colors are set to the background, so an error changes only the border,
    // cursor and label to the attention color, not the fill.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        textStyle = PriveraTheme.text.monoLarge,
        singleLine = true,
        isError = isError,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onNext = { onAction() }, onDone = { onAction() }),
        shape = MaterialTheme.shapes.medium,
        colors = OutlinedTextFieldDefaults.colors(
            unfocusedContainerColor = MaterialTheme.colorScheme.background,
            focusedContainerColor = MaterialTheme.colorScheme.background,
            errorContainerColor = MaterialTheme.colorScheme.background,
            errorBorderColor = colors.attention,
            errorCursorColor = colors.attention,
            errorLabelColor = colors.attention,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Incomplete problems show as quiet muted text, while real errors get a full-width highlighted box
 * in the attention colors.
 */
@Composable
private fun ProblemNote(message: String, incomplete: Boolean) {
    val colors = PriveraTheme.colors
    if (incomplete) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Returning here stops an incomplete message from also being drawn inside the attention
        // surface below.
        return
    }
    // This surface is reached only for complete input with an error, the same case in which the
    // offending field is highlighted.
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = colors.attentionContainer,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = message,
            color = colors.attention,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = PriveraTheme.spacing.l, vertical = PriveraTheme.spacing.m),
        )
    }
}
