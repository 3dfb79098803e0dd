/*
 * Holds one composable lambda that draws a sample function, in muted monospace text, for use as an
 * input placeholder.
 */
package com.mitafen.privera.feature.analysis.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mitafen.privera.components.PriveraTheme

/** Лямбда-синглтони Compose для стабільної ідентичності лямбд між рекомпозиціями. */
internal object ComposableSingletonsAnalysisScreen {
    /**
     * A val in an object is initialised once, so every use reads the same lambda instance.
     */
    val functionPlaceholder: @Composable () -> Unit = {
        Text(
            "x^3 − 3x",
            color = PriveraTheme.colors.muted,
            style = PriveraTheme.text.mono,
        )
    }
}
