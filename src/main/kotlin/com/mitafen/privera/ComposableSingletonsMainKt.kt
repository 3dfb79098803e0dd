/*
 * Defines the desktop application content: one window with a fixed title and a bundled icon, whose
 * body is App() and whose close request ends the whole application.
 */
package com.mitafen.privera

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import org.jetbrains.compose.resources.painterResource
import privera.app.generated.resources.Res
import privera.app.generated.resources.window_icon

internal val `lambda-1069401570`: @Composable ApplicationScope.() -> Unit = @Composable {
	// The callback is remembered against the ApplicationScope, so each recomposition reuses the
	// same close handler.
	val onCloseRequest: () -> Unit = remember(
	    this,
	) {
	    ::exitApplication
	}
	val painter: Painter = painterResource(Res.drawable.window_icon)
	Window(
	    onCloseRequest = onCloseRequest,
	    title = "Скрижаль",
	    icon = painter,
	) {
	    App()
	}
}
