/*
 * Stand-in for the client part of com.parkwoocheol.composewebview (see ComposeWebView.kt in the
 * package above): the page-start and link callbacks the article screen sets.
 */
package com.parkwoocheol.composewebview.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.parkwoocheol.composewebview.PlatformBitmap
import com.parkwoocheol.composewebview.PlatformWebResourceRequest
import com.parkwoocheol.composewebview.WebView

open class ComposeWebViewClient {
    internal var pageStarted: ((WebView?, String?, PlatformBitmap?) -> Unit)? = null
    internal var overrideUrl: ((WebView?, PlatformWebResourceRequest?) -> Boolean)? = null
}

@Composable
fun rememberWebViewClient(configure: ComposeWebViewClient.() -> Unit): ComposeWebViewClient =
    remember { ComposeWebViewClient().apply(configure) }

fun ComposeWebViewClient.onPageStarted(
    handler: (WebView?, String?, PlatformBitmap?) -> Unit,
): ComposeWebViewClient = apply { pageStarted = handler }

/** The handler returns true when it takes the link, so the view does not open it. */
fun ComposeWebViewClient.shouldOverrideUrlLoading(
    handler: (WebView?, PlatformWebResourceRequest?) -> Boolean,
): ComposeWebViewClient = apply { overrideUrl = handler }
