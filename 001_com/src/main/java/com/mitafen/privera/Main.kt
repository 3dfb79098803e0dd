package com.mitafen.privera

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    // Closing this window exits the whole application, not just the window.
    Window(
        onCloseRequest = ::exitApplication,
        title = "Privera",
    ) {
        App()
    }
}
