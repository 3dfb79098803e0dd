/*
 * Turns the PriveraPalette token sets, stored as Long color values, into the two color objects the
 * UI reads. priveraColors builds the app-specific PriveraColors record, and priveraColorScheme
 * builds the Material 3 ColorScheme. Both take a dark flag, but priveraColorScheme picks the light
 * or dark token set itself, while priveraColors uses whatever tokens it is given. A caller must
 * therefore pass a token set and a flag that agree. LocalPriveraColors hands a PriveraColors down
 * the composition, and PriveraColors.subject picks a subject palette by slug string.
 */
package com.mitafen.privera.designsystem

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** App-specific color tokens, including per-subject and element palettes. */
@Immutable
data class PriveraColors(
  val isDark: Boolean,
  val muted: Color,
  val hairline: Color,
  val paperGrid: Color,
  val card: Color,
  val well: Color,
  val attention: Color,
  val attentionContainer: Color,
  val scanPaper: Color,
  val scanInk: Color,
  val supportHeart: Color,
  val supportPlate: Color,
  val supportLevelHeart: Color,
  val success: Color,
  val successContainer: Color,
  val math: SubjectColors,
  val physics: SubjectColors,
  val chemistry: SubjectColors,
  val russian: SubjectColors,
  val informatics: SubjectColors,
  val biology: SubjectColors,
  val elements: ElementColors,
) {
  // Palette by subject slug; unknown slugs fall back to math.
  fun subject(slug: String): SubjectColors =
    when (slug) {
      "physics" -> physics
      "biology" -> biology
      "math" -> math
      "chemistry" -> chemistry
      "russian" -> russian
      "informatics" -> informatics
      else -> math
    }
}

/**
 * Compose's Color(Long) reads the value as 0xAARRGGBB, so every token needs its alpha byte; a
 * value written without the leading FF comes out fully transparent.
 */
fun Long.toColor(): Color = Color(this)

/**
 * Apart from isDark, the dark flag only changes the subject palettes; every other field is copied
 * from tokens or a literal. The nested subject helper captures dark. For a pair (A, C) it yields
 * SubjectColors(A, C, A, the fixed literal) in light mode and SubjectColors(A, C, C, A) in dark
 * mode. Watch the field mapping: card is filled from tokens.surface and well from
 * tokens.surfaceHigh.
 */
fun priveraColors(tokens: PriveraPalette.Tokens, dark: Boolean): PriveraColors {
    // Subject pair is (accent, container); the last two colours swap roles in dark mode.
    fun subject(pair: Pair<Long, Long>) = SubjectColors(
        pair.first.toColor(),
        pair.second.toColor(),
        if (dark) pair.second.toColor() else pair.first.toColor(),
        if (dark) pair.first.toColor() else 0xFFF6F4EFL.toColor(),
    )
    // Arguments are positional and most are Color, so a swapped pair still compiles. Keep this
    // order matched to the PriveraColors constructor. The colour after scanInk is a fixed
    // literal, the same in both modes.
    return PriveraColors(
        dark,
        tokens.muted.toColor(),
        tokens.hairline.toColor(),
        tokens.paperGrid.toColor(),
        tokens.surface.toColor(),
        tokens.surfaceHigh.toColor(),
        tokens.attention.toColor(),
        tokens.attentionContainer.toColor(),
        tokens.scanPaper.toColor(),
        tokens.scanInk.toColor(),
        0xFF851313L.toColor(),
        tokens.supportPlate.toColor(),
        tokens.supportLevelHeart.toColor(),
        tokens.success.toColor(),
        tokens.successContainer.toColor(),
        subject(tokens.math),
        subject(tokens.physics),
        subject(tokens.chemistry),
        subject(tokens.russian),
        subject(tokens.informatics),
        subject(tokens.biology),
        ElementColors(
            tokens.elements.main.toColor(),
            tokens.elements.side.toColor(),
            tokens.elements.p.toColor(),
            tokens.elements.d.toColor(),
            tokens.elements.f.toColor(),
            tokens.elements.nonmetal.toColor(),
        ),
    )
}

/**
 * Maps the token roles onto Material 3 slots for either mode. inversePrimary is always taken from
 * the opposite palette's primary, whichever mode is active. The tertiary family reuses the physics
 * pair: its accent fills tertiary and onTertiaryContainer, and its container fills
 * tertiaryContainer.
 */
fun priveraColorScheme(dark: Boolean): ColorScheme {
    val t = if (dark) PriveraPalette.dark else PriveraPalette.light
    return if (dark) {
        // In the dark branch, background, surface and surfaceDim all share t.background, and
        // surfaceContainer uses t.surface. The secondary, inverse, outline, bright, low, lowest
        // and highest container slots are literals, so editing the dark token set leaves them
        // unchanged.
        darkColorScheme(
            primary = t.primary.toColor(),
            onPrimary = t.onPrimary.toColor(),
            primaryContainer = t.primaryContainer.toColor(),
            onPrimaryContainer = t.onPrimaryContainer.toColor(),
            inversePrimary = PriveraPalette.light.primary.toColor(),
            secondary = Color(0xFFCCC2DC),
            onSecondary = Color(0xFF332D41),
            secondaryContainer = Color(0xFF4A4458),
            onSecondaryContainer = Color(0xFFE8DEF8),
            tertiary = t.physics.first.toColor(),
            onTertiary = Color(0xFF0E2B5C),
            tertiaryContainer = t.physics.second.toColor(),
            onTertiaryContainer = t.physics.first.toColor(),
            background = t.background.toColor(),
            onBackground = t.ink.toColor(),
            surface = t.background.toColor(),
            onSurface = t.ink.toColor(),
            surfaceVariant = t.surfaceHigh.toColor(),
            onSurfaceVariant = t.inkSecondary.toColor(),
            surfaceTint = t.primary.toColor(),
            inverseSurface = Color(0xFFE6E0E9),
            inverseOnSurface = Color(0xFF322F35),
            error = t.error.toColor(),
            onError = t.onError.toColor(),
            errorContainer = t.errorContainer.toColor(),
            onErrorContainer = t.onErrorContainer.toColor(),
            outline = Color(0xFF938F99),
            outlineVariant = t.hairline.toColor(),
            scrim = Color(0xFF000000),
            surfaceBright = Color(0xFF3A373F),
            surfaceContainer = t.surface.toColor(),
            surfaceContainerHigh = t.surfaceHigh.toColor(),
            surfaceContainerHighest = Color(0xFF322F36),
            surfaceContainerLow = Color(0xFF1A181D),
            surfaceContainerLowest = Color(0xFF0E0D11),
            surfaceDim = t.background.toColor(),
        )
    } else {
        // The light branch fills the container slots differently from dark. Here t.surface goes to
        // surfaceContainerLowest and surfaceBright repeats t.background, while surfaceContainer
        // and surfaceDim are literals. As a result, one token change lands in different Material
        // roles in each mode.
        lightColorScheme(
            primary = t.primary.toColor(),
            onPrimary = t.onPrimary.toColor(),
            primaryContainer = t.primaryContainer.toColor(),
            onPrimaryContainer = t.onPrimaryContainer.toColor(),
            inversePrimary = PriveraPalette.dark.primary.toColor(),
            secondary = Color(0xFF625B71),
            onSecondary = Color(0xFFFFFFFF),
            secondaryContainer = Color(0xFFE8DEF8),
            onSecondaryContainer = Color(0xFF1D192B),
            tertiary = t.physics.first.toColor(),
            onTertiary = Color(0xFFFFFFFF),
            tertiaryContainer = t.physics.second.toColor(),
            onTertiaryContainer = t.physics.first.toColor(),
            background = t.background.toColor(),
            onBackground = t.ink.toColor(),
            surface = t.background.toColor(),
            onSurface = t.ink.toColor(),
            surfaceVariant = t.surfaceHigh.toColor(),
            onSurfaceVariant = t.inkSecondary.toColor(),
            surfaceTint = t.primary.toColor(),
            inverseSurface = Color(0xFF322F35),
            inverseOnSurface = Color(0xFFF5EFF7),
            error = t.error.toColor(),
            onError = t.onError.toColor(),
            errorContainer = t.errorContainer.toColor(),
            onErrorContainer = t.onErrorContainer.toColor(),
            outline = Color(0xFF7A767E),
            outlineVariant = t.hairline.toColor(),
            scrim = Color(0xFF000000),
            surfaceBright = t.background.toColor(),
            surfaceContainer = Color(0xFFF1EFEA),
            surfaceContainerHigh = t.surfaceHigh.toColor(),
            surfaceContainerHighest = Color(0xFFE6E3DB),
            surfaceContainerLow = Color(0xFFFBFAF6),
            surfaceContainerLowest = t.surface.toColor(),
            surfaceDim = Color(0xFFDDDAD3),
        )
    }
}

/**
 * When no provider is in scope, readers get the light palette. Because this is a static local,
 * replacing the provided value, for example when switching between light and dark, recomposes the
 * whole subtree under the provider rather than only the places that read it.
 */
val LocalPriveraColors: ProvidableCompositionLocal<PriveraColors> =
    staticCompositionLocalOf { priveraColors(PriveraPalette.light, dark = false) }
