/*
 * Supplies a single composable that draws the "1:1" text in the theme's mono text style.
 */
package com.mitafen.privera.components.graph

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mitafen.privera.components.PriveraTheme

/** Holder for the shared "1:1" label lambda. */
internal object ComposableSingletonsGraphView {
    /**
     * Built once when the object initialises, so every caller reuses the same lambda instance.
     */
    val lambda: @Composable () -> Unit = { Text("1:1", style = PriveraTheme.text.mono) }
}
