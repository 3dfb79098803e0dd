package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.support.SupportLevels
import com.mitafen.privera.icons.lockIcon

/**
 * Muted, centered note: a lock icon beside the text SupportLevels.paymentNote returns for
 * yooKassa.
 */
@Composable
private fun PaymentNote(yooKassa: Boolean) {
    val s = PriveraTheme.spacing
    val c = PriveraTheme.colors
    // spacedBy with CenterHorizontally keeps icon and text s.s apart and centers them as a group
    // across the full-width row.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = s.gutter, vertical = s.l),
        horizontalArrangement = Arrangement.spacedBy(s.s, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription, so screen readers skip it and read only the note
        // text.
        Icon(
            lockIcon,
            contentDescription = null,
            tint = c.muted,
            modifier = Modifier.size(15.dp),
        )
        Text(
            SupportLevels.paymentNote(yooKassa),
            color = c.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
