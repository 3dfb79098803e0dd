/*
 * Sends Compose URI requests to the desktop's default browser through AWT.
 */
package com.mitafen.privera.di

import androidx.compose.ui.platform.UriHandler
import java.awt.Desktop
import java.net.URI

internal object SystemBrowser : UriHandler {
    override fun openUri(uri: String) {
        // This throws on a malformed URI string or where the platform cannot browse.
        Desktop.getDesktop().browse(URI(uri))
    }
}
