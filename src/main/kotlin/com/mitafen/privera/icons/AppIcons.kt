/*
 * Gathers the app's icons behind one set of top-level names: a hand-drawn mark built on first use,
 * and getters that hand back Material icons for interface controls and for tools. Callers see only
 * these names, so changing an icon means changing a single getter. Each getter reads the Material
 * icon property on every access and keeps no copy of its own.
 */
package com.mitafen.privera.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Biotech
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.ChangeHistory
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FilterCenterFocus
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LinearScale
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.ToggleOn
import androidx.compose.material.icons.filled.Transform
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** The app's mark: a placeholder of one solid shape, a tablet with a rounded top. */
val PriveraMark: ImageVector by lazy {
    // The path runs up the left side from (5,21) to (5,9), arcs with radius 7 to (19,9), comes
    // down to (19,21) and closes along the bottom; the arc ends are 14 apart, twice the radius, so
    // the top is an exact half circle, and the sweep flag set to true takes it over the top rather
    // than under.
    ImageVector.Builder(name = "PriveraMark", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .path(fill = SolidColor(Color.Black)) {
            moveTo(5f, 21f)
            lineTo(5f, 9f)
            arcTo(7f, 7f, 0f, false, true, 19f, 9f)
            lineTo(19f, 21f)
            close()
        }
        .build()
}
/**
 * This and PriveraMark would both compile to a JVM getter named getPriveraMark, so this getter is
 * renamed to avoid the clash; from Kotlin both names return the same lazily built vector.
 */
@get:JvmName("getPriveraMarkAlias")
val priveraMark: ImageVector get() = PriveraMark

// Interface icons.
val backIcon: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
/**
 * An AutoMirrored icon, like backIcon, so it flips in right-to-left layouts and keeps pointing
 * along the reading direction.
 */
val arrowForwardIcon: ImageVector get() = Icons.AutoMirrored.Filled.ArrowForward
val closeIcon: ImageVector get() = Icons.Filled.Close
val searchIcon: ImageVector get() = Icons.Filled.Search
val checkIcon: ImageVector get() = Icons.Filled.Check
val swapIcon: ImageVector get() = Icons.Filled.SwapHoriz
val repeatIcon: ImageVector get() = Icons.Filled.Repeat
val errorIcon: ImageVector get() = Icons.Filled.Error
val lockIcon: ImageVector get() = Icons.Filled.Lock
val favoriteFilledIcon: ImageVector get() = Icons.Filled.Favorite
/**
 * starFilledIcon and StarFilledIcon would both get the JVM getter getStarFilledIcon, so this one
 * is renamed; both return the same Material star.
 */
@get:JvmName("getStarFilledIconAlias")
val starFilledIcon: ImageVector get() = Icons.Filled.Star
val StarFilledIcon: ImageVector get() = Icons.Filled.Star
val StarOutlineIcon: ImageVector get() = Icons.Outlined.StarOutline
/**
 * Resolves to the same Calculate vector as calculatorIcon below.
 */
val CalculateIcon: ImageVector get() = Icons.Filled.Calculate
/**
 * A function rather than a property, so Kotlin callers write getScheduleIcon() instead of reading
 * a property.
 */
fun getScheduleIcon(): ImageVector = Icons.Filled.Schedule

// Tool icons.
val calculatorIcon: ImageVector get() = Icons.Filled.Calculate
/**
 * Each tool name maps to one stock Material icon; this one and progressionIcon are AutoMirrored,
 * so they flip in right-to-left layouts.
 */
val analysisIcon: ImageVector get() = Icons.AutoMirrored.Filled.ShowChart
val balanceIcon: ImageVector get() = Icons.Filled.Balance
val circuitIcon: ImageVector get() = Icons.Filled.ElectricalServices
val columnIcon: ImageVector get() = Icons.Filled.ViewColumn
val creditIcon: ImageVector get() = Icons.Filled.CreditCard
val divisorsIcon: ImageVector get() = Icons.Filled.Tag
val fanoIcon: ImageVector get() = Icons.Filled.AccountTree
val fractionsIcon: ImageVector get() = Icons.Filled.Percent
val infoVolumeIcon: ImageVector get() = Icons.Filled.Storage
val intervalsIcon: ImageVector get() = Icons.Filled.LinearScale
val lensIcon: ImageVector get() = Icons.Filled.FilterCenterFocus
val molarIcon: ImageVector get() = Icons.Filled.Scale
val periodicIcon: ImageVector get() = Icons.Filled.GridOn
val progressionIcon: ImageVector get() = Icons.AutoMirrored.Filled.TrendingUp
val proteinIcon: ImageVector get() = Icons.Filled.Biotech
val punnettIcon: ImageVector get() = Icons.Filled.GridView
val quadraticIcon: ImageVector get() = Icons.Filled.Timeline
val reactionIcon: ImageVector get() = Icons.Filled.Transform
val solubilityIcon: ImageVector get() = Icons.Filled.WaterDrop
val statsIcon: ImageVector get() = Icons.Filled.BarChart
val subnetIcon: ImageVector get() = Icons.Filled.Router
val systemIcon: ImageVector get() = Icons.Filled.DragHandle
val triangleIcon: ImageVector get() = Icons.Filled.ChangeHistory
val trigIcon: ImageVector get() = Icons.Filled.DataUsage
val truthIcon: ImageVector get() = Icons.Filled.ToggleOn
val unitsIcon: ImageVector get() = Icons.Filled.Straighten
