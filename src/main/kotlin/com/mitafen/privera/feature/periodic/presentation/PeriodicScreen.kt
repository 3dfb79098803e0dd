/*
 * Renders the periodic table screen from the state a PeriodicStore publishes, and sends user
 * actions back to that store as PeriodicContract intents. PeriodicScreen collects the state and
 * asks the store to load once. It then builds a Scaffold whose top bar holds the header and a
 * search button. The body goes to PeriodicFrame as three slots: form tabs with highlight chips,
 * the table, and an optional card for the selected element. Moves to articles, exam tasks and the
 * element quiz all go through the given NavController.
 */
package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.chem.ElementCard
import com.mitafen.privera.feature.periodic.ELEMENT_ARTICLES
import com.mitafen.privera.icons.searchIcon
import com.mitafen.privera.navigation.ArticleRoute
import com.mitafen.privera.navigation.PeriodicQuizRoute
import com.mitafen.privera.navigation.QuizRoute

/**
 * Экран таблицы Менделеева: заголовок с кнопкой поиска элемента, панель формы и подсветки,
 * сама таблица и карточка выбранного элемента.
 */
@Composable
fun PeriodicScreen(store: PeriodicStore, navController: NavController) {
    // Each recomposition reads the latest state snapshot, so every value derived below is
    // recomputed from it rather than kept separately.
    val state by store.state.collectAsStateWithLifecycle()
    val card = state.card
    // Articles are looked up by the card's symbol. With no card selected, or with a symbol missing
    // from ELEMENT_ARTICLES, the result is an empty list and never null.
    val articles = card?.let { ELEMENT_ARTICLES[it.symbol] ?: emptyList() } ?: emptyList()
    val openArticle: (String) -> Unit = { id ->
        navController.navigate(ArticleRoute(id))
    }
    // Задание экзамена по химии по его метке.
    val openExamTask: (String) -> Unit = { label ->
        navController.navigate(
            QuizRoute(subject = "chemistry", exam = label),
        )
    }
    // The same lambda serves the top bar button and the card's onFindElement, so both open
    // PeriodicQuizRoute.
    val openFindElement: () -> Unit = { navController.navigate(PeriodicQuizRoute) }
    // Keyed on Unit, the effect runs once each time the screen enters composition. Recompositions
    // and state changes do not dispatch Load again.
    LaunchedEffect(Unit) { store.dispatch(PeriodicContract.Intent.Load) }

    // BoxWithConstraints supplies maxHeight from the incoming constraints, so the header switches
    // between compact and full form whenever the available height crosses the threshold.
    BoxWithConstraints {
        // Заголовок компактный, когда доступная высота ниже порога COMPACT_HEADER_BELOW.
        val compact = maxHeight < COMPACT_HEADER_BELOW
        Scaffold(
            topBar = {
                PeriodicHeader(
                    title = "Таблица Менделеева",
                    compact = compact,
                    onBack = { navController.popBackStack() },
                ) {
                    // The button is passed as the header's trailing content lambda.
                    FindElementButton(onClick = openFindElement)
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            val scaffoldModifier = Modifier.fillMaxSize().padding(padding)
            // PeriodicFrame supplies showMass to the table slot, so the frame, not the store
            // state, decides whether masses are drawn. The panel is null while no card exists.
            // onSelect drops null selections, so the store keeps the previous selection.
            PeriodicFrame(
                chips = {
                    FormTabs(state.form) { store.dispatch(PeriodicContract.Intent.SetForm(it)) }
                    HighlightChips(state.highlight) { store.dispatch(PeriodicContract.Intent.SetHighlight(it)) }
                },
                table = { showMass ->
                    PeriodicTableView(
                        form = state.form,
                        highlight = state.highlight,
                        selected = state.selected,
                        showMass = showMass,
                        onSelect = { it?.let { z -> store.dispatch(PeriodicContract.Intent.Select(z)) } },
                    )
                },
                // В обычной подсветке короткой формы карточка в цвете секции химии, иначе — в цвете
                // ячейки элемента.
                panel = card?.let { current ->
                    @Composable { modifier: Modifier ->
                        val paint = if (state.highlight == Highlight.NORMAL && state.form == TableForm.SHORT) {
                            // Gives the chemistry colours as a container-to-content pair, the same
                            // form that cellColors gives ElementCardView in the other branch.
                            PriveraTheme.colors.chemistry.let { it.container to it.content }
                        } else cellColors(state.form, state.highlight, current.number)
                        // glyph receives whichever container-to-content colour pair was chosen
                        // above.
                        ElementCardView(
                            card = current,
                            articles = articles,
                            onArticle = openArticle,
                            exam = state.exam,
                            onExamTask = openExamTask,
                            onFindElement = openFindElement,
                            glyph = paint,
                            modifier = modifier,
                        )
                    }
                },
                modifier = scaffoldModifier,
            )
        }
    }
}

/**
 * Круглая кнопка «найди элемент» в топбаре, в цвете секции химии.
 */
@Composable
private fun FindElementButton(onClick: () -> Unit) {
    val colors = PriveraTheme.colors
    val spacing = PriveraTheme.spacing
    // heightIn(min = spacing.touch) keeps the tap target at least the touch size even when the
    // icon plus its padding is smaller.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .padding(end = spacing.xs)
            .heightIn(min = spacing.touch),
        shape = androidx.compose.foundation.shape.CircleShape,
        color = colors.chemistry.container,
        contentColor = colors.chemistry.content,
    ) {
        // The button has no text, so contentDescription is the label exposed to accessibility
        // services.
        Icon(searchIcon, contentDescription = "Найди элемент", modifier = Modifier.padding(spacing.s))
    }
}

/** Ряд чипов подсветки, прокручиваемый по горизонтали. */
@Composable
private fun HighlightChips(highlight: Highlight, onHighlight: (Highlight) -> Unit) {
    val spacing = PriveraTheme.spacing
    // horizontalScroll lets the chips extend past the screen width. The remembered scroll state
    // keeps the position across recompositions.
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(start = spacing.gutter, end = spacing.gutter, bottom = spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(spacing.s),
        verticalAlignment = Alignment.Top,
    ) {
        // Highlight.entries yields one chip per mode in declaration order. Only the chip equal to
        // the current highlight is marked selected. Tapping a chip reports its mode even when that
        // mode is already active.
        Highlight.entries.forEach { mode ->
            InkChip(selected = mode == highlight, onClick = { onHighlight(mode) }, { Text(mode.label) })
        }
    }
}
