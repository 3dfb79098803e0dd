package com.mitafen.privera.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.designsystem.LocalPriveraColors
import com.mitafen.privera.designsystem.LocalPriveraSpacing
import com.mitafen.privera.designsystem.LocalPriveraTextStyles
import com.mitafen.privera.designsystem.PriveraPalette
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.rememberPriveraFonts
import com.mitafen.privera.designsystem.priveraColorScheme
import com.mitafen.privera.designsystem.priveraColors
import com.mitafen.privera.designsystem.PriveraShapes
import com.mitafen.privera.designsystem.priveraTextStyles
import com.mitafen.privera.designsystem.priveraTypography
import org.koin.compose.koinInject

/**
 * The themed entry point — resolves the dark flag from settings (falling back to the system
 * setting while the preference is unset), installs the palette and fonts, and wraps Material3
 * so the rest of the UI picks it all up.
 */
@Composable
fun PriveraTheme(content: @Composable () -> Unit) {
    val settings = koinInject<AppSettings>()
    // Observe the preference live; null means the system default is used.
    val themePreference by settings.darkThemeFlow.collectAsState(null)
    // The flow's first value is null, so the first frames follow the system setting until the
    // stored preference arrives.
    val dark = themePreference ?: isSystemInDarkTheme()
    PriveraTheme(dark) {
        // Apply the resolved light/dark appearance to the system bars.
        SystemBarsAppearance(dark, MaterialTheme.colorScheme.background)
        content()
    }
}

@Composable
fun PriveraTheme(
    dark: Boolean,
    content: @Composable () -> Unit,
) {
    val fonts = rememberPriveraFonts()
    // Keyed on fonts, so styles are rebuilt only when a different fonts instance is returned.
    val typography = remember(fonts) { priveraTypography(fonts) }
    val textStyles = remember(fonts) { priveraTextStyles(fonts) }
    val materialScheme = remember(dark) { priveraColorScheme(dark) }
    // Keyed on dark so both palettes are rebuilt only when the flag flips.
    val priveraColors = remember(dark) { priveraColors(if (dark) PriveraPalette.dark else PriveraPalette.light, dark) }

    // The providers wrap MaterialTheme, so content sees both the Privera tokens and the Material
    // theme.
    CompositionLocalProvider(
        LocalPriveraColors provides priveraColors,
        LocalPriveraTextStyles provides textStyles,
        LocalPriveraSpacing provides PriveraSpacing(),
    ) {
        MaterialTheme(
            colorScheme = materialScheme,
            shapes = PriveraShapes,
            typography = typography,
            content = content,
        )
    }
}
