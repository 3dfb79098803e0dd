package com.mitafen.privera.designsystem

import androidx.compose.material3.Shapes
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * extraSmall uses the cell radius and extraLarge the sheet radius.
 */
val PriveraShapes = Shapes(
    extraSmall = androidx.compose.foundation.shape.RoundedCornerShape(PriveraRadius.cell),
    small = androidx.compose.foundation.shape.RoundedCornerShape(PriveraRadius.small),
    medium = androidx.compose.foundation.shape.RoundedCornerShape(PriveraRadius.medium),
    large = androidx.compose.foundation.shape.RoundedCornerShape(PriveraRadius.card),
    extraLarge = androidx.compose.foundation.shape.RoundedCornerShape(PriveraRadius.sheet),
)

/**
 * With no provider, readers get a default PriveraSpacing().
 */
val LocalPriveraSpacing: ProvidableCompositionLocal<PriveraSpacing> = staticCompositionLocalOf { PriveraSpacing() }
