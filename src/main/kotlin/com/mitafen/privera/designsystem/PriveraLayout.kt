package com.mitafen.privera.designsystem

import androidx.compose.material3.Shapes
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale: paddings and gaps, plus the fixed sizes that the layouts share. */
@Immutable
data class PriveraSpacing(
    val xxs: Dp = 2.dp,
    val xs: Dp = 4.dp,
    val s: Dp = 8.dp,
    val m: Dp = 12.dp,
    val l: Dp = 16.dp,
    val xl: Dp = 24.dp,
    val xxl: Dp = 32.dp,
    /** Horizontal padding of a screen's content. */
    val gutter: Dp = 20.dp,
    /** Gap between the blocks of a screen. */
    val section: Dp = 28.dp,
    /** Minimum size of a touch target. */
    val touch: Dp = 48.dp,
    /** Cell of the notebook grid behind headers. */
    val notebookCell: Dp = 22.dp,
) {
    val screenPadding: Dp get() = gutter
    val betweenCards: Dp get() = l
    val itemGap: Dp get() = s
    val itemGapMd: Dp get() = m
    val itemGapLg: Dp get() = l
}

/** Corner radii. */
object PriveraRadius {
    val cell: Dp = 6.dp
    val small: Dp = 10.dp
    val medium: Dp = 14.dp
    val card: Dp = 20.dp
    val sheet: Dp = 28.dp
}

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
