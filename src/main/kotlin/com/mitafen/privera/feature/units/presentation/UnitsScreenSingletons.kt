package com.mitafen.privera.feature.units.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mitafen.privera.components.PriveraTheme

/**
 * Kept as one lambda instance, so every caller passes the same reference.
 */
internal object UnitsScreenSingletons {
    // Pi symbol rendered in the mono text style.
    val piLabel: @Composable () -> Unit = {
        Text(
            text = "π",
            style = PriveraTheme.text.mono,
        )
    }
}
