/*
 * Shows article HTML in a web view and hands its navigation back to the caller. Document links,
 * whether caught before a load or seen when a page starts, reach onLink through a coroutine. The
 * loading state is reported through onLoadingChange, and back presses go to onBack.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.parkwoocheol.composewebview.ComposeWebView
import com.parkwoocheol.composewebview.LoadingState
import com.parkwoocheol.composewebview.client.onPageStarted
import com.parkwoocheol.composewebview.client.rememberWebViewClient
import com.parkwoocheol.composewebview.client.shouldOverrideUrlLoading
import kotlinx.coroutines.launch

@Composable
fun ArticleBodyView(
    html: String,
    modifier: Modifier,
    onLink: (DocumentLink) -> Unit,
    onLoadingChange: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    val currentOnLink by rememberUpdatedState(onLink)
    val scope = rememberCoroutineScope()
    // Each link runs the newest onLink held by rememberUpdatedState, in a coroutine of this
    // composition's scope.
    val openLink: (DocumentLink) -> Unit = { link ->
        scope.launch { currentOnLink(link) }
    }

    ArticleWebView(html, modifier, openLink, onLoadingChange)
    WebViewBackOverride(onBack)
}

@Composable
private fun ArticleWebView(
    html: String,
    modifier: Modifier,
    onLink: (DocumentLink) -> Unit,
    onLoadingChange: (Boolean) -> Unit,
) {
    val state = rememberArticleWebViewState(html)
    val currentOnLoading by rememberUpdatedState(onLoadingChange)
    val busy = state.loadingState.let {
        it is LoadingState.Initializing || it is LoadingState.Loading
    }

    // Keyed on busy, so the callback fires only when it flips; Initializing followed by Loading
    // reports true once.
    LaunchedEffect(busy) {
        currentOnLoading(busy)
    }

    val client = rememberWebViewClient {
        // Also reports document URLs when a page starts, not only links intercepted below.
        onPageStarted { _, url, _ ->
            url?.let(::parseDocumentLink)?.let { onLink(it) }
        }
        // Document links are handed to onLink; other http(s) links are not loaded in the view.
        shouldOverrideUrlLoading { _, request ->
            val url = request?.url
            val link = url?.let(::parseDocumentLink)
            if (link != null) {
                onLink(link)
                true
            } else {
                // Returning false lets the view load the URL, which happens only when it is null
                // or does not start with "http".
                url != null && url.startsWith("http")
            }
        }
    }

    ComposeWebView(
        state = state,
        modifier = modifier,
        client = client,
    )
}
