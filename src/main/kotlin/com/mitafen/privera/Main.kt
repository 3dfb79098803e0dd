package com.mitafen.privera

import androidx.compose.ui.window.application

// The window, its title "Скрижаль" and icon are built in ComposableSingletonsMainKt; closing it
// exits the whole application, not just the window.
fun main() = application {
    `lambda-1069401570`()
}
