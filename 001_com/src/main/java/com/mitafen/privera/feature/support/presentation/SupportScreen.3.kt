package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.icons.errorIcon

/**
 * Inline note telling the user the payment failed and can be retried.
 */
@Composable
private fun FailedNote() {
    val colors = PriveraTheme.colors
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colors.attentionContainer, RoundedCornerShape(14.dp))
                .padding(horizontal = PriveraTheme.spacing.m, vertical = 10.dp)
                .semantics {
                    // Polite live region makes screen readers announce the note when it appears,
                    // without cutting off speech already in progress.
                    liveRegion = LiveRegionMode.Polite
                },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = errorIcon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.attention,
        )
        Text(
            text = "Не получилось оплатить. Можно попробовать ещё раз.",
            color = colors.attention,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun Skeleton() {
    val colors = PriveraTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Three fixed 76dp boxes stand in for list rows until data arrives.
        repeat(3) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(76.dp)
                        .background(colors.well, MaterialTheme.shapes.large),
            )
        }
        // The placeholder boxes carry no semantics, so this text is the only loading state a
        // screen reader can announce.
        Text("Загружаем…", color = colors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}
