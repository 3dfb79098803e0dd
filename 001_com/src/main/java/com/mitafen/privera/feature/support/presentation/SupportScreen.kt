package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.support.SupportProduct
import org.koin.compose.koinInject

private val FACTS = listOf(
    "Всё учебное бесплатно на всех платформах",
    "Покупка ничего не добавляет и не открывает",
    "Ученику платить не нужно",
)

private const val LEVEL_HEIGHT = 76

@Composable
fun SupportScreen(
    store: SupportStore,
    navController: NavController,
) {
    val stateDelegate = store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing

    // Follow the system theme unless the user has set an explicit choice.
    val settings: AppSettings = koinInject()
    val explicitDark by settings.darkThemeFlow.collectAsStateWithLifecycle()
    val dark = explicitDark ?: isSystemInDarkTheme()

    // Without a chosen id, default to the second product, else the first.
    val chosenDelegate = rememberSaveable { mutableStateOf<String?>(null) }
    val products = screenState(stateDelegate).products
    // A chosen id missing from the current list falls back the same way as no choice. With an
    // empty list the selection is null.
    val selected: SupportProduct? =
        products.firstOrNull { it.id == chosenValue(chosenDelegate) }
            ?: products.getOrNull(1) ?: products.firstOrNull()

    // Keyed on Unit, Load is dispatched once per entry into composition, not on each
    // recomposition. Re-entering composition dispatches it again.
    LaunchedEffect(Unit) { store.dispatch(SupportContract.Intent.Load) }

    Scaffold(
        topBar = { supportTopBar(navController) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        supportContent(
            spacing = spacing,
            selected = selected,
            chosenDelegate = chosenDelegate,
            store = store,
            dark = dark,
            stateDelegate = stateDelegate,
            padding = padding,
        )
    }
}
