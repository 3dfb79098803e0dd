/*
 * Renders a flashcard deck screen whose content comes from CardsStore state: it collects that
 * state, dispatches Load once, and picks the overview, a session card or the summary by phase.
 * User actions go back to the store as Intents (Start, Tap with an index, Next, ToOverview), and
 * the next phase comes back through the same state, so the composables keep no answer state of
 * their own. A Tap index is a letter position for a stress card or an option position for a choice
 * card. A non-null tapped index is what every renderer here treats as "this card is answered".
 */
package com.mitafen.privera.feature.cards.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.cards.CardDeck
import com.mitafen.privera.core.cards.ChoiceCard
import com.mitafen.privera.core.cards.DeckStats
import com.mitafen.privera.core.cards.StressCard
import com.mitafen.privera.core.cards.WordCard
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.cards.presentation.CardsContract.Intent
import com.mitafen.privera.feature.cards.presentation.CardsContract.Phase

/**
 * A flashcard deck: its overview with the badges, a session of cards one at a time, and the
 * summary with the words to work on.
 */
@Composable
fun CardsScreen(store: CardsStore, navController: NavController) {
    // Collection runs only while the lifecycle is at least STARTED, so the screen stops observing
    // the store in the background and picks up the latest state when it returns.
    val state by store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing
    val colors = PriveraTheme.colors.russian
    // The deck is read apart from the phase because both the header and the Loading and Overview
    // branches need it; while it is null, both header texts fall back to "Карточки".
    val deck = state.deck

    // Keyed on Unit, Load is dispatched once each time the screen enters composition, not on every
    // recomposition of a new state.
    LaunchedEffect(Unit) { store.dispatch(Intent.Load) }

    Scaffold(
        topBar = {
            NotebookHeader(
                title = deck?.title ?: "Карточки",
                overline = deck?.exam ?: "Карточки",
                overlineColor = colors.content,
                navigation = { BackButton(onClick = { navController.popBackStack() }) },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter, vertical = spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 560 dp, which the parent's CenterHorizontally then centres, so
            // wide screens get a readable column while narrow ones use the full width.
            val content = Modifier.widthIn(max = 560.dp).fillMaxWidth()
            when (val phase = state.phase) {
                // An unknown deck never leaves Loading.
                Phase.Loading -> if (deck == null) Text("Такой колоды нет.", modifier = content)
                is Phase.Overview -> if (deck != null) {
                    // The overview's start button dispatches the same Start intent as the
                    // summary's "Ещё сессия", so both lead into a fresh session.
                    Overview(deck, phase.stats, colors, content) { store.dispatch(Intent.Start) }
                }
                is Phase.Session -> Session(
                    phase = phase,
                    colors = colors,
                    modifier = content,
                    onTap = { store.dispatch(Intent.Tap(it)) },
                    onNext = { store.dispatch(Intent.Next) },
                )
                is Phase.Summary -> Summary(
                    phase = phase,
                    colors = colors,
                    modifier = content,
                    onAgain = { store.dispatch(Intent.Start) },
                    onOverview = { store.dispatch(Intent.ToOverview) },
                )
            }
        }
    }
}

/**
 * Shows the deck's instruction, four equal badges built from DeckStats, then either the start
 * button or a reason there is nothing to start, and last the deck's source.
 */
@Composable
private fun Overview(
    deck: CardDeck,
    stats: DeckStats,
    colors: SubjectColors,
    modifier: Modifier,
    onStart: () -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacing.l)) {
        Text(deck.instruction, style = MaterialTheme.typography.bodyLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(spacing.s)) {
            // weight(1f) on each of the four badges splits the row evenly, so widths do not change
            // with the number of digits.
            Badge("всего", stats.total, colors, Modifier.weight(1f))
            Badge("новые", stats.fresh, colors, Modifier.weight(1f))
            Badge("повторить", stats.due, colors, Modifier.weight(1f))
            Badge("выучено", stats.learned, colors, Modifier.weight(1f))
        }
        // A session takes mistakes, due and new cards; with none of them there is nothing to ask.
        if (stats.fresh + stats.due > 0) {
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                Text("Начать")
            }
        } else {
            // With nothing to ask, total tells the two cases apart: total 0 gives the empty-deck
            // text, while total 12 with fresh 0 and due 0 gives the all-reviewed text.
            Text(
                if (stats.total == 0) "В колоде пока нет карточек."
                else "Все карточки повторены. Новые повторения появятся по графику.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(deck.source, style = MaterialTheme.typography.bodySmall, color = PriveraTheme.colors.muted)
    }
}

/**
 * A single counter: the number in the subject colour above its label, on the subject's container
 * background with small padding.
 */
@Composable
private fun Badge(label: String, value: Int, colors: SubjectColors, modifier: Modifier) {
    Column(
        modifier = modifier
            .background(colors.container, MaterialTheme.shapes.medium)
            .padding(PriveraTheme.spacing.s),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value.toString(), style = MaterialTheme.typography.titleLarge, color = colors.content)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * One session step: a progress label, the card drawn by its own type, and once an answer exists,
 * the verdict and the button to move on.
 */
@Composable
private fun Session(
    phase: Phase.Session,
    colors: SubjectColors,
    modifier: Modifier,
    onTap: (Int) -> Unit,
    onNext: () -> Unit,
) {
    val spacing = PriveraTheme.spacing
    val card = phase.card
    val tapped = phase.tapped
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacing.l)) {
        SectionLabel("Сделано ${phase.done} из ${phase.size}", color = colors.content)
        // Both renderers take the same tapped index and report taps through the same onTap, so the
        // store sees one Tap intent whatever the card type.
        when (card) {
            is StressCard -> StressWord(card, tapped, colors, onTap)
            is ChoiceCard -> ChoiceWord(card, tapped, onTap)
        }
        if (tapped != null) {
            // The card itself decides correctness from the tapped index; this screen never
            // compares indices for the verdict.
            val right = card.isCorrect(tapped)
            val palette = PriveraTheme.colors
            // The verdict and the hint are joined with " · ", and blank parts are dropped first,
            // so a card with no hint shows just "Верно" or "Неверно" with no trailing separator.
            Text(
                listOf(if (right) "Верно" else "Неверно", card.hint).filter(String::isNotBlank).joinToString(" · "),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (right) palette.successContainer else palette.attentionContainer, MaterialTheme.shapes.medium)
                    .padding(horizontal = spacing.l, vertical = spacing.m)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = if (right) palette.success else palette.attention,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Next is only shown after an answer, so a card cannot be skipped without being
            // answered.
            Button(onClick = onNext, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                Text("Дальше")
            }
        }
    }
}

/** The word in letters; each vowel is a tap target until one is tapped. */
@Composable
private fun StressWord(card: StressCard, tapped: Int?, colors: SubjectColors, onTap: (Int) -> Unit) {
    val palette = PriveraTheme.colors
    // Each letter of card.shown gets one fixed-size box, so the letters line up in a grid and wrap
    // onto new lines as needed.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        card.shown.forEachIndexed { index, letter ->
            val vowel = card.accepts(index)
            // The order of the branches matters: after any answer the stressed letter is green
            // even if it was the one tapped. With stressIndex 3 and tapped 1, letter 3 turns
            // success and letter 1 turns attention.
            val ink: Color = when {
                tapped != null && index == card.stressIndex -> palette.success
                tapped == index -> palette.attention
                vowel -> colors.content
                else -> MaterialTheme.colorScheme.onSurface
            }
            // Once answered, the stressed vowel is shown as a capital.
            val shown = if (tapped != null && index == card.stressIndex) letter.uppercaseChar() else letter
            Box(
                modifier = Modifier
                    .size(width = 40.dp, height = 52.dp)
                    .then(
                        if (vowel) {
                            // Only accepted letters get the border and a click handler, and
                            // clicking is disabled once tapped is set, so a second tap on the same
                            // card is not possible.
                            Modifier
                                .border(1.dp, palette.hairline, MaterialTheme.shapes.small)
                                .clickable(enabled = tapped == null) { onTap(index) }
                        } else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The shown letter is drawn here, so after an answer the stressed vowel appears
                // uppercase in the success colour.
                Text(shown.toString(), style = MaterialTheme.typography.headlineMedium, color = ink)
            }
        }
    }
}

/** The phrase with its gap, then the options; the gap fills with the tapped option. */
@Composable
private fun ChoiceWord(card: ChoiceCard, tapped: Int?, onTap: (Int) -> Unit) {
    val palette = PriveraTheme.colors
    val spacing = PriveraTheme.spacing
    // A gap inside a word is one letter wide; between words it stands for a whole word.
    val gap = if (tapped != null) card.options[tapped] else if (card.inWord) "_" else "…"
    // The gap shows the tapped option, whether it is right or wrong, so the learner sees the
    // phrase exactly as they filled it in.
    Text(card.before + gap + card.after, style = MaterialTheme.typography.headlineSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.s), verticalArrangement = Arrangement.spacedBy(spacing.s)) {
        card.options.forEachIndexed { index, option ->
            val container = when {
                tapped == null -> Color.Transparent
                index == card.answer -> palette.successContainer
                index == tapped -> palette.attentionContainer
                else -> Color.Transparent
            }
            OutlinedButton(
                onClick = { if (tapped == null) onTap(index) },
                modifier = Modifier.heightIn(min = 48.dp).background(container, MaterialTheme.shapes.extraLarge),
            ) { Text(option, style = MaterialTheme.typography.titleMedium) }
        }
    }
}

/**
 * Shows the score as correct out of total, then either a clean-run message or each missed card
 * written out in full, then buttons for another session or the deck overview.
 */
@Composable
private fun Summary(
    phase: Phase.Summary,
    colors: SubjectColors,
    modifier: Modifier,
    onAgain: () -> Unit,
    onOverview: () -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacing.l)) {
        SectionLabel("Итог", color = colors.content)
        Text("${phase.correct} из ${phase.total}", style = PriveraTheme.text.numeral, color = colors.content)
        // An empty mistakes list means every card was right the first time, so no list heading is
        // shown.
        if (phase.mistakes.isEmpty()) {
            Text("С первого раза — все верно.", style = MaterialTheme.typography.bodyLarge)
        } else {
            Text("Вернутся по графику повторения:", style = MaterialTheme.typography.bodyLarge)
            // Each mistake is rendered through cardText, so it shows the answered form of the card
            // rather than the blank or the option list.
            phase.mistakes.forEach { Text(cardText(it), style = MaterialTheme.typography.titleMedium) }
        }
        Button(onClick = onAgain, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text("Ещё сессия")
        }
        // ToOverview returns to the deck page in this same screen; it does not pop the navigation
        // stack the way the header's back button does.
        OutlinedButton(onClick = onOverview, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text("К колоде")
        }
    }
}

/** A card answered: the word with its stressed capital, or the phrase with the right option. */
private fun cardText(card: WordCard): String = when (card) {
    is StressCard -> card.word
    is ChoiceCard -> card.before + card.correct + card.after
}
