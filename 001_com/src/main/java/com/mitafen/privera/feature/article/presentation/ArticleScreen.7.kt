/*
 * Compose building blocks for an article screen: the body of a report panel and the icon inside a
 * tool button. The panel shows a fallback hint with a contact address and the article title, lets
 * the user copy the address to the clipboard, and hands closing back to the caller through
 * onClose. Spacing, address, title and clipboard all come from the caller.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.PriveraSpacing

// Content of the report panel: a hint with the address to write to,
// a button that copies the address and a button that closes the panel.
@Composable
private fun ReportPanelContent(
    spacing: PriveraSpacing,
    email: String,
    title: String,
    clipboard: ClipboardManager,
    onClose: () -> Unit,
) {
    // The divider sits outside the padded Column, so it spans the full panel width while the text
    // stays inset.
    HorizontalDivider(color = PriveraTheme.colors.hairline)
    Column(
        modifier = Modifier.padding(horizontal = spacing.gutter, vertical = spacing.m),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
    ) {
        // String templates place the address and the title into the hint exactly as given. The
        // title is wrapped in guillemets.
        val bodyText = "Если письмо не открылось, напишите на $email " +
            "и назовите статью «$title»."
        Text(
            text = bodyText,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Row {
            // Keying remember on clipboard and email keeps the same click lambda across
            // recompositions and replaces it when either changes, so the button never copies an
            // outdated address.
            TextButton(
                onClick = remember(clipboard, email) {
                    { clipboard.setText(AnnotatedString(email)) }
                },
            ) { Text("Скопировать адрес") }
            // The panel does not hide itself. The caller's onClose must change whatever state
            // shows it.
            TextButton(onClick = onClose) { Text("Понятно") }
        }
    }
}

// Content of a tool button: the icon tinted with the background's content color.
@Composable
private fun ToolButtonContent(icon: ImageVector, description: String) {
    // The tint assumes the button sits on the background color. Screen readers announce the
    // description.
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

// Result callback for opening an external link; the result is ignored.
private fun openExternalResult(it: Boolean) {
}
