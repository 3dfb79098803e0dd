/*
 * Stand-in for the web view library com.parkwoocheol.composewebview (compose-webview), which Maven
 * Central does not serve here and whose desktop backend downloads a browser at run time. It holds
 * only the members the article screen calls. A page is shown with Swing's HTML pane (JEditorPane)
 * inside a SwingPanel: HTML 3.2 with basic styling, no JavaScript and no CSS of the page, so a
 * formula shows its TeX source. A clicked link goes to the client's callbacks; a link that no
 * callback takes is opened in the pane.
 */
package com.parkwoocheol.composewebview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import com.parkwoocheol.composewebview.client.ComposeWebViewClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.cef.browser.CefBrowser
import java.io.File
import java.net.URI
import javax.swing.JEditorPane
import javax.swing.JScrollPane
import javax.swing.event.HyperlinkEvent
import javax.swing.text.html.HTMLEditorKit

/** What the view shows. */
sealed class WebContent {
    data class Url(val url: String) : WebContent()
}

sealed class LoadingState {
    data object Initializing : LoadingState()
    data object Loading : LoadingState()
    data object Finished : LoadingState()
}

/** A platform web view. */
open class WebView

/** The desktop web view: the Swing HTML pane; there is no CEF browser behind it. */
class DesktopWebView internal constructor() : WebView() {
    val browser: CefBrowser? = null

    internal var onLink: (String) -> Unit = {}

    internal val pane = JEditorPane().apply {
        isEditable = false
        editorKit = HTMLEditorKit().apply {
            styleSheet.addRule("body { font-family: sans-serif; font-size: 14pt; margin: 12px 18px; }")
        }
        addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                (event.url?.toString() ?: event.description)?.let { onLink(it) }
            }
        }
    }

    internal val component = JScrollPane(pane)

    internal fun show(html: String) {
        pane.text = readable(html)
        pane.caretPosition = 0
    }
}

class WebViewState(content: WebContent) {
    var content: WebContent by mutableStateOf(content)
    var loadingState: LoadingState by mutableStateOf(LoadingState.Initializing)
        internal set
    var webView: WebView? by mutableStateOf(null)
        internal set
}

@Composable
fun rememberWebViewState(url: String): WebViewState = remember { WebViewState(WebContent.Url(url)) }

@Composable
fun ComposeWebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    client: ComposeWebViewClient = remember { ComposeWebViewClient() },
) {
    val view = remember { DesktopWebView() }
    val currentClient by rememberUpdatedState(client)
    DisposableEffect(view) {
        state.webView = view
        view.onLink = { url ->
            val taken = currentClient.overrideUrl?.invoke(view, PlatformWebResourceRequest(url)) ?: false
            if (!taken) state.content = WebContent.Url(url)
        }
        onDispose { state.webView = null }
    }
    LaunchedEffect(state.content) {
        val url = (state.content as? WebContent.Url)?.url ?: return@LaunchedEffect
        state.loadingState = LoadingState.Loading
        currentClient.pageStarted?.invoke(view, url, null)
        val html = withContext(Dispatchers.IO) {
            runCatching {
                if (url.startsWith("file:")) File(URI(url)).readText() else URI(url).toURL().readText()
            }.getOrElse { "<p>${it.message}</p>" }
        }
        view.show(html)
        state.loadingState = LoadingState.Finished
    }
    SwingPanel(factory = { view.component }, modifier = modifier)
}

/** The pane runs no scripts and knows little CSS: both go, and a formula left empty for the
 *  page's script to draw shows its TeX source instead. */
private fun readable(html: String): String =
    html.replace(Regex("(?is)<script\\b.*?</script>|<style\\b.*?</style>|<!DOCTYPE[^>]*>|<meta\\b[^>]*>"), "")
        .replace(Regex("(?is)<(span|div)(\\s[^>]*?)data-latex=\"([^\"]*)\"([^>]*)>\\s*</\\1>")) {
            val (tag, before, tex, after) = it.destructured
            "<$tag$before$after>$tex</$tag>"
        }

/** A request to open a URL. */
class PlatformWebResourceRequest(val url: String)

typealias PlatformBitmap = java.awt.image.BufferedImage
