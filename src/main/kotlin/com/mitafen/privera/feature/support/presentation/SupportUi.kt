package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.icons.checkIcon
import com.mitafen.privera.icons.favoriteFilledIcon

/**
 * The support plate: a heart (or a check, once done) centred on a rounded plate in the theme's
 * support-plate colour. In light mode the plate gets a soft shadow tinted with the primary
 * colour; in dark mode it has none. No inner card, no border.
 */
@Composable
fun SupportPlate(done: Boolean, size: Dp, corner: Dp) {
    val colors = PriveraTheme.colors
    val glow = MaterialTheme.colorScheme.primary
    // One shape serves both the shadow and the background, so their outlines match at any corner
    // radius.
    val shape = RoundedCornerShape(corner)
    // The shadow comes before the background so it draws beneath the plate. With clip = false,
    // content is not clipped to the shape. In dark mode an empty Modifier is added, so there is no
    // shadow.
    val container =
        Modifier
            .size(size)
            .then(if (colors.isDark) Modifier else Modifier.shadow(elevation = 2.dp, shape = shape, clip = false, ambientColor = glow, spotColor = glow))
            .background(colors.supportPlate, shape)
    Box(contentAlignment = Alignment.Center, modifier = container) {
        // A null contentDescription makes accessibility services skip this icon.
        Icon(
            imageVector = if (done) checkIcon else favoriteFilledIcon,
            contentDescription = null,
            tint = colors.supportHeart,
        )
    }
}

/** Heading style: the title-large style made extra bold at 20sp with a 24sp line height. */
@Composable
fun supportTitleStyle(): TextStyle =
    MaterialTheme.typography.titleLarge.copy(
        fontSize = 20.sp,
        fontWeight = FontWeight.ExtraBold,
        lineHeight = 24.sp,
    )
