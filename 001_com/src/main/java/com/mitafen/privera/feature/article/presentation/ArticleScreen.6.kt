/*
 * Renders one article screen from the state of an ArticleStore, collected as Compose state: a top
 * bar, then a column whose weighted box holds either an error note or the article body, with the
 * calculator and report panels stacked below it. Taps on links inside the body are routed to the
 * report panel or opened through the platform URI handler. Panel visibility and the body's loading
 * flag are kept in saveable local state, so they survive configuration changes, while the document
 * text is held with plain remember.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.components.EmptyNote
import com.mitafen.privera.feature.calculator.presentation.CalculatorPanel

/**
 * Экран статьи: тело документа [ArticleBodyView], панель калькулятора
 * [CalculatorPanel] и панель сообщения об ошибке в статье.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArticleScreen(
    store: ArticleStore,
    navController: NavController,
    labsBase: String?,
    reportEmail: String?,
) {
    val uriHandler = LocalUriHandler.current
    // Every new store state recomposes the screen, so the title, formulas and error shown below
    // always follow the store's latest value.
    val state by store.state.collectAsState()
    val colors = MaterialTheme.colorScheme

    var document by remember { mutableStateOf<String?>(null) }
    var lastExternal by rememberSaveable { mutableStateOf<String?>(null) }
    var externalRevision by rememberSaveable { mutableStateOf(0) }
    var reportPanelOpen by rememberSaveable { mutableStateOf(false) }
    // Starts true so the overlay covers the body until the body view reports through its loading
    // callback that rendering has finished.
    var bodyLoading by rememberSaveable { mutableStateOf(true) }
    var calculatorOpen by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = state.article?.title.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Назад",
                        )
                    }
                },
                actions = {
                    if (state.formulas.isNotEmpty()) {
                        // Toggles the panel, so a second tap closes it; the button exists only
                        // while the article has formulas.
                        val onCalculatorClick: () -> Unit = { calculatorOpen = !calculatorOpen }
                        IconButton(onClick = onCalculatorClick) {
                            Icon(imageVector = Icons.Rounded.Calculate, contentDescription = null)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.surfaceContainer,
                    scrolledContainerColor = colors.surfaceContainer,
                ),
            )
        },
        containerColor = colors.background,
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
            // The weight gives the body whatever height the open panels below leave, so opening a
            // panel shrinks the body rather than pushing panels off screen.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Local copies of the delegated state allow smart casts to non-null in the
                // branches below.
                val error = state.error
                val html = document
                // An error takes precedence over the document, and it also suppresses the loading
                // overlay further down.
                if (error != null) {
                    EmptyNote(
                        "Статья недоступна",
                        error,
                        Modifier.padding(PriveraTheme.spacing.gutter),
                    )
                } else if (html != null) {
                    ArticleBodyView(
                        html,
                        Modifier.fillMaxSize(),
                        { link: DocumentLink ->
                            val url = link.url
                            // A mailto link opens the in-app report panel only when a report
                            // address is configured; otherwise it falls through and is opened
                            // externally like any other link.
                            if (reportEmail != null && url.startsWith("mailto:")) {
                                reportPanelOpen = true
                            } else {
                                lastExternal = url
                                externalRevision++
                                uriHandler.openUri(if (labsBase != null && url.startsWith("/")) labsBase + url else url)
                            }
                        },
                        { loading: Boolean -> bodyLoading = loading },
                        { navController.popBackStack() },
                    )
                }
                // Индикатор поверх тела, пока документ не получен или ещё отрисовывается
                if (error == null && (html == null || bodyLoading)) {
                    // Declared after the body in the same Box, so it is drawn on top, and the
                    // opaque surface background hides a partly rendered body.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colors.surface),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
            if (calculatorOpen) {
                CalculatorPanel(
                    state.formulas,
                    state.article?.subjectSlug ?: "",
                    { calculatorOpen = false },
                )
            }
            val email = reportEmail
            val title = state.article?.title
            // The flag alone is not enough: the panel stays hidden until both the report address
            // and the article title are available, even if a mailto tap set the flag earlier.
            if (reportPanelOpen && email != null && title != null) {
                ReportPanel(
                    email,
                    title,
                    { reportPanelOpen = false },
                )
            }
        }
    }
}
