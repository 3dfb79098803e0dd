/*
 * Renders the number-base converter screen, driven entirely by the state that RadixStore
 * publishes. The only state the screen keeps itself is its scroll positions. Each user action
 * becomes a RadixContract.Intent sent to the store, and the screen redraws from the store's next
 * state. The route's from/to bases seed the store through an Open intent when the screen enters
 * composition. Below the input card the screen shows one of two things: a problem note, or the
 * solution blocks with the answer card and step controls, all of which read the same step value.
 */
package com.mitafen.privera.feature.radix.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.mitafen.privera.components.annotated
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.core.radix.RadixConverter
import com.mitafen.privera.core.radix.RadixResult
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.CellButton
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.icons.swapIcon
import com.mitafen.privera.navigation.RadixRoute

/** Dismisses the keyboard, then dispatches the intent. */
private fun dispatchAndClearFocus(
    focus: FocusManager,
    store: RadixStore,
    intent: RadixContract.Intent,
) {
    // Focus is cleared before dispatching, so the keyboard is already dismissed when the store
    // handles the intent. Swap and the step buttons use this helper, while typing and the base
    // chips dispatch directly and leave focus where it is.
    focus.clearFocus()
    store.dispatch(intent)
}

/**
 * Number-systems converter screen. Renders the state of {@link RadixStore};
 * a failed entry is shown as a problem note.
 */
@Composable
fun RadixScreen(
    route: RadixRoute,
    store: RadixStore,
    navController: NavController,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers a
    // recomposition of the whole screen.
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val space = PriveraTheme.spacing
    // Informatics accent for the header and controls.
    val subject = PriveraTheme.colors.informatics

    // Keyed on route, so Open is dispatched on first composition and again only when an unequal
    // route arrives. Ordinary recompositions do not reset bases the user has changed since.
    LaunchedEffect(route) { store.dispatch(RadixContract.Intent.Open(route.from, route.to)) }

    Scaffold(
        topBar = {
            NotebookHeader(
                subjectTitle = "Системы счисления",
                caption = "Инструмент",
                accent = subject.content,
                leading = { BackButton(onBack = { navController.popBackStack() }) },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        InformaticsAccent {
        // Modifier order matters here. consumeWindowInsets after padding(inner) lets imePadding
        // add only the part of the keyboard inset that the scaffold padding does not already
        // cover. The tap detector sits outside verticalScroll, so a tap on empty space dismisses
        // the keyboard. The gutter and top/bottom padding sit inside the scroll, so they scroll
        // with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner)
                .imePadding()
                .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = space.gutter)
                .padding(top = space.xl, bottom = space.section),
            verticalArrangement = Arrangement.spacedBy(space.l),
            horizontalAlignment = Alignment.Start,
        ) {
            // Distinguishes an empty field from a rejected entry. With an empty number and a
            // Problem result, the field is not drawn in the error style and the message appears as
            // a plain hint.
            val isTyped = state.number.isNotEmpty()

            CardGroup {
                Column(
                    modifier = Modifier.padding(space.l),
                    verticalArrangement = Arrangement.spacedBy(space.m),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the field all the row width the swap button does not
                        // take. Pressing Done only dismisses the keyboard and dispatches nothing,
                        // because every edit has already been sent through onChange.
                        NumberField(
                            value = state.number,
                            from = state.from,
                            isError = isTyped && state.result is RadixResult.Problem,
                            onChange = { store.dispatch(RadixContract.Intent.SetNumber(it)) },
                            onDone = { focus.clearFocus() },
                            modifier = Modifier.weight(1f),
                        )
                        IconButton(
                            onClick = {
                                dispatchAndClearFocus(focus, store, RadixContract.Intent.Swap)
                            },
                        ) {
                            Icon(
                                imageVector = swapIcon,
                                contentDescription = "Поменять системы местами",
                                tint = subject.content,
                            )
                        }
                    }

                    // Base chips dispatch without clearing focus, so the keyboard stays open while
                    // the user switches systems.
                    BaseRow("Из системы", state.from) { from ->
                        store.dispatch(RadixContract.Intent.SetFrom(from))
                    }
                    BaseRow("В систему", state.to) { to ->
                        store.dispatch(RadixContract.Intent.SetTo(to))
                    }
                }
            }

            // Only the two result kinds below produce content. Any other value leaves this area
            // empty under the input card.
            when (val result = state.result) {
                is RadixResult.Problem -> ProblemNote(
                    message = result.message,
                    /* Empty field = inviting hint, not an error. */
                    typed = isTyped,
                )

                is RadixResult.Done -> {
                    val layout = result.layout
                    // A null step means no stepping is active and everything is shown. Otherwise
                    // step counts the steps revealed so far. For example, with three captions,
                    // step = 2 keeps the answer hidden and step = 3 shows it.
                    val step = state.step

                    SectionLabel("Решение", Modifier.padding(top = space.s))
                    CardGroup {
                        Column(
                            modifier = Modifier.padding(space.l),
                            verticalArrangement = Arrangement.spacedBy(space.m),
                        ) {
                            // The same step value goes to the blocks, the answer condition and
                            // StepControls, so all three stay in sync with the store's single
                            // counter.
                            RadixBlocks(layout, step)
                        }
                    }

                    // The answer appears once every step is shown.
                    if (step == null || step == layout.captions.size) {
                        AnswerCard {
                            Text(
                                text = annotated(layout.answer),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = PriveraTheme.text.formulaLarge,
                            )
                        }
                    }

                    // The controls only report presses. Every callback clears focus and dispatches
                    // an intent, and the store decides how step changes, for example what Back or
                    // Next does at either end.
                    StepControls(
                        captions = layout.captions,
                        step = step,
                        onStart = {
                            dispatchAndClearFocus(focus, store, RadixContract.Intent.StartSteps)
                        },
                        onBack = {
                            dispatchAndClearFocus(focus, store, RadixContract.Intent.Back)
                        },
                        onNext = {
                            dispatchAndClearFocus(focus, store, RadixContract.Intent.Next)
                        },
                        onShowAll = {
                            dispatchAndClearFocus(focus, store, RadixContract.Intent.ShowAll)
                        },
                    )
                }
            }
        }
        }
    }
}

/** Overrides the primary color slots with the informatics accent. */
@Composable
private fun InformaticsAccent(content: @Composable () -> Unit) {
    val subject = PriveraTheme.colors.informatics
    // Copies the surrounding color scheme and replaces only the four primary slots, so Material
    // components inside the screen (text field focus border and label, icon buttons) pick up the
    // informatics color. All other slots are inherited unchanged. onPrimary uses the card color,
    // so content drawn on primary contrasts with the accent.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = subject.content,
            onPrimary = PriveraTheme.colors.card,
            primaryContainer = subject.container,
            onPrimaryContainer = subject.content,
        ),
        content = content,
    )
}

/** Problems: a highlighted note once something is typed, a plain hint otherwise. */
@Composable
private fun ProblemNote(message: String, typed: Boolean) {
    val privera = PriveraTheme.colors
    // The same message is shown either way. Only its styling depends on whether the user has typed
    // anything: an attention-colored surface once input exists, muted body text otherwise.
    if (typed) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = privera.attentionContainer,
        ) {
            Text(
                text = message,
                modifier = Modifier.padding(
                    horizontal = PriveraTheme.spacing.l,
                    vertical = PriveraTheme.spacing.m,
                ),
                color = privera.attention,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    } else {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Horizontally scrollable row of base chips. */
@Composable
private fun BaseRow(label: String, selected: Int, onSelect: (Int) -> Unit) {
    val space = PriveraTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(space.s)) {
        SectionLabel(label)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(space.s),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per entry of RadixStore.BASES, in that order. A chip is highlighted when
            // its base equals selected, so a value outside BASES highlights no chip.
            RadixStore.BASES.forEach { base ->
                CellButton(
                    text = base.toString(),
                    selected = base == selected,
                    onClick = { onSelect(base) },
                    modifier = Modifier.semantics {
                        // The selected state is repeated in semantics, and the description joins
                        // the row label and the base, for example "Из системы: 16". Screen readers
                        // can then tell apart the two chip rows, which show identical digits.
                        this.selected = base == selected
                        contentDescription = "$label: $base"
                    },
                )
            }
        }
    }
}

/** Number field whose keyboard matches the source system's alphabet. */
@Composable
private fun NumberField(
    value: String,
    from: Int,
    isError: Boolean,
    onChange: (String) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val privera = PriveraTheme.colors
    // The label drops the last two characters of RadixConverter.name(from) and appends a fixed
    // ending. The keyboard type follows the source base: from = 8 gets the numeric keyboard, while
    // from = 16 gets ASCII so letter digits can be entered. Capitalization is set to Characters so
    // those letters are offered in upper case.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        textStyle = PriveraTheme.text.monoLarge,
        label = { Text("Число в ${RadixConverter.name(from).dropLast(2)}ой системе") },
        isError = isError,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrect = false,
            keyboardType = if (from <= 10) KeyboardType.Number else KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
        // Flat background instead of the default container tint; errors use the attention color.
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.background,
            unfocusedContainerColor = MaterialTheme.colorScheme.background,
            errorContainerColor = MaterialTheme.colorScheme.background,
            errorCursorColor = privera.attention,
            errorBorderColor = privera.attention,
            errorLabelColor = privera.attention,
        ),
    )
}
