package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme

private val COMPACT_HEIGHT = 700.dp

/** Whether the window's container height is below [COMPACT_HEIGHT]. */
@Composable
private fun compactHeight(): Boolean {
    val density = LocalDensity.current
    // containerSize is in pixels, so it is converted with the current density before comparing
    // against a dp threshold. For example, 1400 px at density 2.0 is 700 dp.
    val heightDp = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    // The comparison is strict, so exactly 700 dp does not count as compact.
    return heightDp < COMPACT_HEIGHT
}

/** A number in the numeral style over its caption word. */
@Composable
private fun Count(number: String, word: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(number, style = PriveraTheme.text.numeral)
        Text(word, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A small inset note on the well colour, with an optional title and text. */
@Composable
private fun Note(title: String?, text: String?) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(PriveraTheme.colors.well, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = PriveraTheme.spacing.m),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // If both title and text are null, the padded well background is still drawn as an empty
        // rounded box.
        if (title != null) Text(title, style = MaterialTheme.typography.titleSmall)
        if (text != null) {
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
