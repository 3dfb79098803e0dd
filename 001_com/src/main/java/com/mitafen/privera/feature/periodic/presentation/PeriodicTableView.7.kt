package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.em
import com.mitafen.privera.components.PriveraTheme

/**
 * The Box centres the label in whatever size the caller's modifier gives; a bare Text would sit at
 * that area's top-left.
 */
@Composable
private fun PeriodLabel(text: String, modifier: Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(text, color = PriveraTheme.colors.muted, style = PriveraTheme.text.overline)
    }
}

@Composable
private fun HeaderText(text: String, modifier: Modifier) {
    // Uses the overline style with letter spacing set to zero.
    Text(
        text,
        modifier = modifier,
        color = PriveraTheme.colors.muted,
        style = PriveraTheme.text.overline.copy(letterSpacing = 0.em),
        textAlign = TextAlign.Center,
    )
}
