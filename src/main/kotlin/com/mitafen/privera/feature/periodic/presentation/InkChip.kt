/*
 * Wraps a Material 3 FilterChip in a circle shape whose colours invert when selected: card fill,
 * onSurface text and hairline border when off, surface-coloured text when on.
 */
package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mitafen.privera.components.PriveraTheme

/**
 * [FilterChip] in the app's style, without a leading icon: the selected state is shown
 * by an onSurface fill and border. [content] is another name for [label].
 */
@Composable
fun InkChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)? = null,
) {
    // The label slot wins over content; if both are null an empty composable is passed, so the
    // chip shows no text instead of failing.
    val label = label ?: content ?: {}
    val scheme = MaterialTheme.colorScheme
    // Text and selected colours come from the Material colour scheme, while the unselected fill
    // and border come from the app's own theme colours.
    val c = PriveraTheme.colors
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier,
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = c.card,
            labelColor = scheme.onSurface,
            selectedContainerColor = scheme.onSurface,
            selectedLabelColor = scheme.surface,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = c.hairline,
            selectedBorderColor = scheme.onSurface,
        ),
    )
}
