/*
 * Builds the article screen's top header and routes taps on links inside the article body.
 * HeaderRow reads the shared screen state and the calculator flag to choose between a full and a
 * compact NotebookHeader, and sends bookmark toggles to the store. onDocumentLink sorts each
 * DocumentLink: in-app links record the scroll offset in the store and then navigate, while lab
 * and report links go through openExternal together with the shared lastExternal and
 * externalRevision state. onBodyLoading only writes the caller's loading flag.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.mitafen.privera.core.appconfig.AppPlatform
import com.mitafen.privera.core.appconfig.currentPlatform
import com.mitafen.privera.core.appconfig.withUtm
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.feature.article.domain.ArticleReport
import com.mitafen.privera.navigation.ArticleRoute
import com.mitafen.privera.navigation.QuizRoute

@Composable
private fun HeaderRow(
    place: String,
    subject: SubjectColors,
    calculatorOpen: MutableState<Boolean>,
    state: State<ArticleContract.State>,
    navController: NavController,
    ink: Long,
    store: ArticleStore,
) {
    // With the calculator open the header is compact: no title and no subject label.
    val compact = calculatorOpen.value
    // takeUnless gives null when compact is true, so the title is also null until an article has
    // loaded.
    val titleText = state.value.article?.title?.takeUnless { compact }
    // An empty place shows no subject label even when the header is expanded.
    val subjectText = place.takeIf { !compact && it.isNotEmpty() }
    val titleStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold)
    NotebookHeader(
        title = titleText,
        subjectLabel = subjectText,
        subjectColor = subject.content,
        navigation = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        },
        trailing = {
            val article = state.value.article ?: return@NotebookHeader
                    IconButton(onClick = { store.dispatch(ArticleContract.Intent.ToggleBookmark) }) {
                        Icon(
                            if (state.value.bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                            contentDescription = null,
                        )
                    }
                    IconButton(onClick = { navController.navigate(QuizRoute(article.id)) }) {
                        Text("📝 TEST", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = ink)
                    }

        },
        titleStyle = titleStyle,
        titleMaxLines = 3,
    )
}

private fun onDocumentLink(
    store: ArticleStore,
    navController: NavController,
    labsBase: String?,
    reportEmail: String?,
    uriHandler: UriHandler,
    lastExternal: MutableState<String?>,
    externalRevision: MutableState<Int>,
    state: State<ArticleContract.State>,
    reportPanelOpen: MutableState<Boolean>,
    link: DocumentLink,
) {
    when (link) {
        is DocumentLink.Article -> {
            // The current scroll offset is recorded in the store before leaving the screen.
            store.dispatch(ArticleContract.Intent.RememberScroll(link.scrollY))
            navController.navigate(ArticleRoute(link.id))
        }
        is DocumentLink.StartQuiz -> {
            store.dispatch(ArticleContract.Intent.RememberScroll(link.scrollY))
            navController.navigate(QuizRoute(link.articleId))
        }
        is DocumentLink.Choose -> Unit
        is DocumentLink.Lab -> {
            // With no labs base the tap is ignored. Otherwise the URL is the base with the slug
            // appended, passed with the slug, platform and "article" to withUtm.
            val base = labsBase ?: return
            openExternal(
                store,
                uriHandler,
                lastExternal,
                externalRevision,
                link.slug,
                link.scrollY,
                withUtm(base + link.slug, link.slug, currentPlatform, "article"),
            )
        }
        is DocumentLink.Report -> {
            // A report needs both a configured address and a loaded article; if either is missing
            // the tap does nothing.
            val email = reportEmail ?: return
            val article = state.value.article ?: return
            // The mailto link carries the article id and title plus the current platform.
            val mailto = ArticleReport.mailto(email, article.id, article.title, "1.2.0", currentPlatform)
            // "report" takes the place of a slug here. The callback decides the panel: on Android,
            // opened=true closes it and opened=false keeps it open, and on other platforms it is
            // always set open.
            openExternal(
                store,
                uriHandler,
                lastExternal,
                externalRevision,
                "report",
                link.scrollY,
                mailto,
            ) { opened ->
                // On Android a successfully opened mail client replaces the report panel.
                reportPanelOpen.value = !opened || currentPlatform != AppPlatform.Android
            }
        }
    }
}

/**
 * The value is written straight into the shared state so that anything reading bodyLoading
 * recomposes.
 */
private fun onBodyLoading(bodyLoading: MutableState<Boolean>, loading: Boolean) {
    bodyLoading.value = loading
}
