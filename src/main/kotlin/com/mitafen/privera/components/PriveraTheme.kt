package com.mitafen.privera.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.mitafen.privera.designsystem.LocalPriveraColors
import com.mitafen.privera.designsystem.LocalPriveraSpacing
import com.mitafen.privera.designsystem.LocalPriveraTextStyles
import com.mitafen.privera.designsystem.PriveraColors
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.PriveraTextStyles

/**
 * Access point for the theme tokens: colors, text styles and spacing, each read from the
 * composition local installed by the themed entry point.
 *
 * The accessors are `@ReadOnlyComposable`: they only read a composition local and never
 * emit a composable.
 */
object PriveraTheme {
    /**
     * Only meaningful inside the themed entry point; elsewhere this returns whatever
     * LocalPriveraColors gives when nothing is provided.
     */
    val colors: PriveraColors
        @Composable @ReadOnlyComposable get() = LocalPriveraColors.current

    /**
     * Built from the same fonts as the Material typography, so both stay in step.
     */
    val text: PriveraTextStyles
        @Composable @ReadOnlyComposable get() = LocalPriveraTextStyles.current

    /**
     * Spacing tokens are fixed and do not vary with the dark flag.
     */
    val spacing: PriveraSpacing
        @Composable @ReadOnlyComposable get() = LocalPriveraSpacing.current
}
