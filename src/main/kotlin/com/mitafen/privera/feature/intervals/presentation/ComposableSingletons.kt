package com.mitafen.privera.feature.intervals.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mitafen.privera.components.PriveraTheme

/** Зразок нерівності приглушеним моноширинним шрифтом. */
internal val inequalitySample: @Composable () -> Unit = {
    Text(
        "x^2 \u2212 x \u2212 6 > 0",
        color = PriveraTheme.colors.muted,
        style = PriveraTheme.text.mono,
    )
}
