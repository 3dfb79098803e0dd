package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.reminders.rememberNotificationPermission

/** Опции темы по порядку UI: null = следовать системе. */
private val THEMES: List<Pair<Boolean?, String>> = listOf(
    null to "Системная",
    false to "Светлая",
    true to "Тёмная",
)

/** Ниже этой высоты экран показывается одной прокручиваемой колонкой. */
private val COMPACT_HEIGHT: Dp = 480.dp

/**
 * Settings screen. Picks one or two columns by available height.
 */
@Composable
fun SettingsScreen(store: SettingsStore, navController: NavController) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made then appear on
    // return.
    val state by store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing
    // Состояние разрешения читаем здесь, снаружи отступов Scaffold.
    val permission = rememberNotificationPermission()

    // The Unit key runs this once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { store.dispatch(SettingsContract.Intent.Load) }

    Scaffold(
        topBar = { SettingsTopBar(onBack = { navController.navigateUp() }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
            // Низкие экраны: одноколоночная компоновка целиком прокручивается.
            // Высокие — две независимые прокручиваемые колонки.
            if (maxHeight < COMPACT_HEIGHT) {
                Column(
                    Modifier.fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = spacing.screenPadding),
                    verticalArrangement = Arrangement.spacedBy(spacing.betweenCards),
                ) {
                    // Same card order as the two-column layout: the first three go left, the last
                    // two go right.
                    Appearance(state, store)
                    PreferencesCard(state, store)
                    Privacy(state, store)
                    Reminders(state, store, permission)
                    About(state, store, navController)
                }
            } else {
                // The 0.42/0.58 weights split the width left after the 24.dp gap.
                Row(
                    Modifier.fillMaxSize().padding(horizontal = spacing.screenPadding),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    // Each column keeps its own scroll state, so scrolling one leaves the other in
                    // place. Crossing COMPACT_HEIGHT builds the other branch with fresh scroll
                    // states, so the scroll position resets to the top.
                    Column(
                        Modifier.weight(0.42f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(spacing.betweenCards),
                    ) {
                        Appearance(state, store)
                        PreferencesCard(state, store)
                        Privacy(state, store)
                    }
                    Column(
                        Modifier.weight(0.58f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(spacing.betweenCards),
                    ) {
                        Reminders(state, store, permission)
                        About(state, store, navController)
                    }
                }
            }
        }
    }
}
