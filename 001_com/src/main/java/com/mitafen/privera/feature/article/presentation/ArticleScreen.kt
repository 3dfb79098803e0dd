/*
 * Loads an article through the store and shows it in a scaffold with a top bar and a body. The
 * store state, app config and theme feed one effect that renders the article into a document
 * string. That string is held with other remembered UI state: the loading flag, the calculator and
 * report panel toggles, and external-document tracking. All of it is handed to ArticleTopBar and
 * ArticleBody, which read and change it.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.appconfig.AppConfigSource
import com.mitafen.privera.feature.article.domain.ArticleAssets
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import org.koin.compose.koinInject

/**
 * The Article screen. Loads the article through the [store], renders its document from
 * [ArticleAssets] and the article theme, and lays out the scaffold with its top bar and body.
 */
@Composable
fun ArticleScreen(
    store: ArticleStore,
    navController: NavController,
) {
    // The State object itself is kept so the top bar and body can read the store state directly,
    // while the delegate on the next line serves reads here.
    val storeState = store.state.collectAsStateWithLifecycle()
    val state by storeState
    val assets = koinInject<ArticleAssets>()
    // The config is collected with lifecycle awareness, so a new config recomposes this screen and
    // updates labsBase and reportEmail.
    val appConfig by koinInject<AppConfigSource>().config.collectAsStateWithLifecycle()
    val labsBase = appConfig.labsBase
    // The report address, supplied by app-config.
    val reportEmail = appConfig.reportEmail
    val uriHandler = LocalUriHandler.current
    // The last external document delivered, and a revision counter that keys the document
    // effect below, so bumping it rebuilds the document.
    val lastExternal = remember { mutableStateOf("" to 0L) }
    val externalRevision = remember { mutableStateOf(0) }
    val colors = MaterialTheme.colorScheme
    // Stays null until the render effect below first delivers a document.
    val document = remember { mutableStateOf<String?>(null) }
    // Starts true and is only passed on to ArticleBody here; nothing in this function changes it.
    val bodyLoading = remember { mutableStateOf(true) }
    val calculatorOpen = remember { mutableStateOf(false) }
    val reportPanelOpen = remember { mutableStateOf(false) }

    // Load the article once on entry.
    LaunchedEffect(Unit) { store.dispatch(ArticleContract.Intent.Load) }

    // The document is rendered from the domain layer and rebuilds when the theme changes.
    val theme = rememberArticleTheme()

    // Rebuild the document on every distinct article the store publishes.
    LaunchedEffect(theme, labsBase != null, reportEmail != null, externalRevision.value) {
        // On each restart this collects afresh from the current state, so the document re-renders
        // even for an unchanged article. The filter runs before the map, so the non-null assertion
        // cannot fail. Within one run, distinctUntilChanged compares by equality, so state changes
        // that leave the article equal cause no re-render. The keys hold only whether labsBase and
        // reportEmail are null, so a change from one non-null value to another does not restart
        // this effect.
        store.state
            .filter { it.article != null }
            .map { it.article!! }
            .distinctUntilChanged()
            .collect { article ->
                document.value = assets.renderDocument(article, theme, labsBase, reportEmail)
            }
    }

    val s = PriveraTheme.colors
    // Without a loaded article, the subject is looked up with an empty slug.
    val subject = s.subject(state.article?.subjectSlug ?: "")
    // The place shown in the bar.
    val place = rememberArticlePlace(state.article)

    val ink = colors.onBackground
    // The article chrome follows the app theme's background.
    val barColor = colors.background

    // The scaffold's padding goes to the body so its content is laid out clear of the top bar.
    Scaffold(
        topBar = {
            ArticleTopBar(place, subject, calculatorOpen, storeState, navController, ink, store)
        },
        containerColor = barColor,
    ) { padding ->
        ArticleBody(reportEmail, store, navController, labsBase, uriHandler, storeState, colors, document, lastExternal, externalRevision, reportPanelOpen, bodyLoading, calculatorOpen, padding)
    }
}
