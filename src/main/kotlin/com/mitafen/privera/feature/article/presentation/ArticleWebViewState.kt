package com.mitafen.privera.feature.article.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.parkwoocheol.composewebview.DesktopWebView
import com.parkwoocheol.composewebview.WebContent
import com.parkwoocheol.composewebview.WebViewState
import com.parkwoocheol.composewebview.rememberWebViewState
import org.cef.browser.CefBrowser
import org.cef.handler.CefFocusHandler
import org.cef.handler.CefFocusHandlerAdapter
import java.io.File

@Composable
internal fun rememberArticleWebViewState(html: String): WebViewState {
    // A fresh temp file per distinct html string; createTempFile picks a unique name, so two
    // articles never overwrite each other's file.
    val articleFile = remember(html) {
        File(System.getProperty("java.io.tmpdir"), "privera-articles")
            .also(File::mkdirs)
            .let { dir ->
                File.createTempFile("article", ".html", dir).also { it.writeText(html) }
            }
    }
    // Keyed on the file, so the previous file is deleted when html changes, and the current one
    // when this leaves composition.
    DisposableEffect(articleFile) {
        onDispose { articleFile.delete() }
    }

    // The article is written to a temporary file and loaded through its file:// URL.
    val url = articleFile.toURI().toString()
    val webViewState = rememberWebViewState(url = url)

    // Points the state at the new file when `url` changes after the initial composition.
    LaunchedEffect(url) {
        // Skipped when the state already holds this URL, so the first composition does not trigger
        // a second load.
        if ((webViewState.content as? WebContent.Url)?.url != url) {
            webViewState.content = WebContent.Url(url)
        }
    }

    // While the browser is shown, its focus handler swallows CEF's own focus
    // requests; the handler is removed again when the browser changes or leaves.
    remember { CefKeyboardFocus.install() }
    val browser = (webViewState.webView as? DesktopWebView)?.browser
    // Keyed on the browser, so the handler moves to a new browser instance and is removed from the
    // old one.
    DisposableEffect(browser) {
        browser?.client?.addFocusHandler(object : CefFocusHandlerAdapter() {
            // Returning true cancels the focus change CEF asked for.
            override fun onSetFocus(
                browser: CefBrowser?,
                source: CefFocusHandler.FocusSource?,
            ): Boolean = true
        })
        onDispose {
            browser?.client?.removeFocusHandler()
        }
    }
    return webViewState
}
