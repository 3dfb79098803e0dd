package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.mitafen.privera.designsystem.PriveraTheme
import com.mitafen.privera.designsystem.components.EmptyNote
import com.mitafen.privera.designsystem.components.NavAction
import com.mitafen.privera.designsystem.components.PriveraTopBar

@Composable
fun SupportScreen(
    store: SupportStore,
    navController: NavController,
) {
    val state by store.state.collectAsState()
    val dark = isSystemInDarkTheme()
    val spacing = PriveraTheme.spacing
    // Only the id is kept, so the choice survives recreation as a saveable String.
    var chosen by rememberSaveable { mutableStateOf<String?>(null) }
    // Falls back to the middle level while nothing has been chosen.
    val selected = remember(state.products, chosen) {
        // A chosen id that is missing from a reloaded list also falls through to the middle: with
        // 4 products that is index 2, and an empty list yields null.
        chosen?.let { id -> state.products.firstOrNull { it.id == id } }
            ?: state.products.getOrNull(state.products.size / 2)
    }

    Scaffold(
        topBar = {
            PriveraTopBar(
                title = "Поддержка",
                nav = NavAction(Icons.AutoMirrored.Default.ArrowBack, "Назад") { navController.popBackStack() },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the scrolling area only the height left over, so PaymentNote stays
            // visible below it. The outer consumeWindowInsets keeps imePadding from adding the
            // Scaffold insets twice.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = spacing.gutter, vertical = spacing.l),
                verticalArrangement = Arrangement.spacedBy(spacing.l),
                horizontalAlignment = Alignment.Start,
            ) {
                Hero(state.thanked)
                // The failure note shows alongside whichever branch follows, not instead of it.
                if (state.failed) {
                    FailedNote()
                }
                when {
                    // Loading is checked before emptiness, so the empty note does not show while
                    // products are still arriving.
                    state.loading -> Skeleton()
                    
                    state.products.isEmpty() -> EmptyNote(
                        "Сейчас покупка недоступна",
                        "Попробуйте позже.",
                    )
                    
                    else -> Levels(
                        state.products,
                        selected,
                        state,
                        { product ->
                            chosen = product.id
                        },
                        store::onQueryChanged,
                        {
                            // Nothing is dispatched while selected is null. The dark flag is the
                            // value read at composition.
                            selected?.let { store.dispatch(SupportContract.Intent.Buy(it.id, dark)) }
                        },
                    )
                }
            }
            PaymentNote(state.needsEmail)
        }
    }
}
