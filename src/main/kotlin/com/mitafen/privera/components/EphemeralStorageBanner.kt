/*
 * Shows a full-width warning strip in the theme's attention colours. It tells the user, in
 * Russian, that edits in this tab will not be kept, followed by a hairline divider.
 */
package com.mitafen.privera.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Warning banner telling the user that changes made in this tab will not be saved.
 */
@Composable
fun EphemeralStorageBanner() {
    val colors = PriveraTheme.colors
    val spacing = PriveraTheme.spacing
    // The background is set on the Column, so it spans both the padded text and the divider.
    Column(
        modifier = Modifier.fillMaxWidth().background(colors.attentionContainer),
    ) {
        Text(
            text = "Изменения в этой вкладке не сохранятся: Скрижаль открыта в другой " +
                "вкладке или браузер не даёт ей хранилища.",
            modifier = Modifier.padding(horizontal = spacing.gutter, vertical = spacing.s),
            color = colors.attention,
            style = MaterialTheme.typography.bodySmall,
        )
        // The divider is the last child, so it marks the banner's lower edge against whatever
        // comes after it.
        HorizontalDivider(color = colors.hairline)
    }
}
