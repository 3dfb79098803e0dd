/*
 * Draws the header for periodic screens in one of two layouts of the shared NotebookHeader. Each
 * layout wires a back button to onBack and passes the caller's actions unchanged. The file also
 * declares a fixed 560 dp width value.
 */
package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.NotebookHeader

/**
 * Header for the periodic screens: a back button and the screen title.
 *
 * When [compact], the back button and a one-line heading share a single row.
 * Otherwise the title sits under the "Инструмент" brow. [actions] go to the
 * header's end slot.
 */
@Composable
internal fun PeriodicHeader(
    title: String,
    compact: Boolean,
    onBack: () -> Unit,
    actions: @Composable (RowScope.() -> Unit) = {},
) {
    // The caller alone decides the layout; nothing here measures the available width.
    if (compact) {
        // No title goes to the header's own slot, so the title is drawn inside leading beside the
        // back button.
        NotebookHeader(
            title = null,
            leading = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button comes first, so it sits at the start of the row, an xs gap
                    // before the title.
                    BackButton(onClick = onBack)
                    // One line with an ellipsis cuts long titles instead of wrapping them. The
                    // heading semantics mark this text as a heading, because it is not in the
                    // header's title slot.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onBackground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.semantics { heading() },
                    )
                }
            },
            actions = actions,
        )
    } else {
        // The full layout gives the title to the header itself, under a fixed brow in the
        // chemistry content color.
        NotebookHeader(
            title = title,
            brow = "Инструмент",
            browColor = PriveraTheme.colors.chemistry.content,
            leading = { BackButton(onClick = onBack) },
            actions = actions,
        )
    }
}

/**
 * An internal width constant of 560 dp, visible to the whole module.
 */
internal val COMPACT_HEADER_BELOW = 560.dp
