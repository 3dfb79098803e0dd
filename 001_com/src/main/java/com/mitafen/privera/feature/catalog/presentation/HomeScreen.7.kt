package com.mitafen.privera.feature.catalog.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.icons.repeatIcon
import com.mitafen.privera.icons.searchIcon

@Composable
private fun SearchField(onClick: () -> Unit) {
    val colors = PriveraTheme.colors
    // The whole surface is the click target. Nothing is typed here, so the label below stays fixed
    // and the tap goes to onClick.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = PriveraTheme.spacing.l),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description because the label beside it already names the control for
            // accessibility services.
            Icon(
                imageVector = searchIcon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.muted,
            )
            // Muted like the icon, so it reads as placeholder text rather than entered text.
            Text(
                text = "Формула, правило, теорема…",
                color = colors.muted,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

@Composable
private fun SectionHeading(text: String) {
    Text(
        text = text,
        // Lets accessibility services announce the title as a heading.
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
private fun ReviewCard(state: CatalogContract.State, onClick: () -> Unit) {
    val colors = PriveraTheme.colors
    Band(
        onClick = onClick,
        borderColor = colors.attention,
    ) {
        // A 52dp tile filled with the same attention color as the band's border. The 26dp icon is
        // centred at half its size.
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(colors.attention, MaterialTheme.shapes.small),
            contentAlignment = Alignment.Center,
        ) {
            // Tinted with the background color so the glyph shows as a cut-out against the
            // attention fill.
            Icon(
                imageVector = repeatIcon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = MaterialTheme.colorScheme.background,
            )
        }
    }
}
