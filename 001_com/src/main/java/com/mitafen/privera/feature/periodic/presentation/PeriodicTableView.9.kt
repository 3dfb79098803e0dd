package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.mitafen.privera.core.chem.PeriodicCard
import com.mitafen.privera.designsystem.PriveraSpacing

private fun SemanticsPropertyReceiver.elementCellDescription(z: Int, spoken: String, wrong: Boolean) {
    // Parts are joined with ", " and listOfNotNull drops the null flag, so a cell that is not
    // wrong reads "name, spoken" with no trailing separator, and a wrong one reads "name, spoken,
    // неверно".
    contentDescription = listOfNotNull(
        PeriodicCard.spokenName(z),
        spoken,
        if (wrong) "неверно" else null,
    ).joinToString(", ")
}

@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.LegendEntries(
    items: List<Pair<Tint, String>>,
    spacing: PriveraSpacing,
) {
    // Each entry is its own Row, so the enclosing flow row wraps whole entries and a swatch never
    // separates from its label.
    items.forEach { (swatchTint, label) ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(tint(swatchTint)),
            )
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
