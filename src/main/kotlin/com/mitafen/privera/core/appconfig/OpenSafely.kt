package com.mitafen.privera.core.appconfig

import androidx.compose.ui.platform.UriHandler

/**
 * Open a URL via the platform [UriHandler], swallowing any failure.
 * Returns true if the handler accepted the URL, false if it threw.
 */
fun UriHandler.openSafely(url: String): Boolean =
    runCatching { openUri(url) }.isSuccess
