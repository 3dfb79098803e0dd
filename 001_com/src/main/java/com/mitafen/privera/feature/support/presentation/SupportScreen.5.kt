package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.support.SupportLevels
import com.mitafen.privera.core.support.SupportProduct
import com.mitafen.privera.icons.favoriteFilledIcon

/**
 * One radio-style option row. The whole row is the click target and announces itself with the
 * radio button role.
 */
@Composable
private fun Level(product: SupportProduct, selected: Boolean, onClick: () -> Unit) {
    val colors = PriveraTheme.colors
    val cs = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.large
    // Clip comes before background, border and selectable, so the fill, the outline and the press
    // ripple all follow the same shape.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp).clip(shape)
            .background(if (selected) cs.primary.copy(alpha = if (colors.isDark) 0.14f else 0.10f) else colors.card)
            .border(1.5.dp, if (selected) cs.primary else colors.hairline, shape)
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = PriveraTheme.spacing.s),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the row's selectable handles every tap and the button adds no second
        // click target.
        RadioButton(selected, onClick = null)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(SupportLevels.title(product.id), style = MaterialTheme.typography.titleMedium)
            // A zero or negative heart count draws no hearts and leaves an empty row.
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // One heart per support tier step
                repeat(SupportLevels.hearts(product.id)) {
                    // Hearts have no content description, so screen readers read only the title.
                    Icon(
                        imageVector = favoriteFilledIcon,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.supportLevelHeart,
                    )
                }
            }
        }
        // The price string is shown exactly as the product gives it.
        Text(product.price, color = cs.onSurfaceVariant, style = PriveraTheme.text.mono)
    }
}
