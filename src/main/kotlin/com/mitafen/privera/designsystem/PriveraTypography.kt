/*
 * Builds the app's type system from three bundled font families: a sans family, a monospace family
 * and a formula family with regular and italic faces. rememberPriveraFonts must run inside
 * composition because the resource Font calls are composable; the resulting PriveraFonts feeds
 * both priveraTypography, which fills all fifteen Material slots from the sans family, and
 * priveraTextStyles, which builds the extra styles. LocalPriveraTextStyles then carries that extra
 * set down the tree, while the Material Typography travels separately.
 */
package com.mitafen.privera.designsystem

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.Font
import privera.app.generated.resources.Res
import privera.app.generated.resources.golos_text_bold
import privera.app.generated.resources.golos_text_extrabold
import privera.app.generated.resources.golos_text_medium
import privera.app.generated.resources.golos_text_regular
import privera.app.generated.resources.golos_text_semibold
import privera.app.generated.resources.jetbrains_mono_medium
import privera.app.generated.resources.jetbrains_mono_regular
import privera.app.generated.resources.jetbrains_mono_semibold
import privera.app.generated.resources.stix_two_text_italic
import privera.app.generated.resources.stix_two_text_regular

/**
 * Text styles outside the Material scale, built by [priveraTextStyles]. Screens read them under the
 * short names below.
 */
@Immutable
data class PriveraTextStyles(
    val metaUppercase: TextStyle,
    val dataText: TextStyle,
    val mathText: TextStyle,
    val readableMath: TextStyle,
    val numeralHero: TextStyle,
    val formulaBlock: TextStyle,
    val formulaInline: TextStyle,
) {
    /** Small uppercase meta label. */
    val overline: TextStyle get() = metaUppercase
    /** Numbers and data in running layouts. */
    val mono: TextStyle get() = dataText
    /** Large numeric input and results. */
    val monoLarge: TextStyle get() = mathText
    /** A short glyph inside a badge. */
    val glyph: TextStyle get() = readableMath
    /** A hero number. */
    val numeral: TextStyle get() = numeralHero
    /** Formula lines. */
    val formula: TextStyle get() = formulaBlock
    /** A formula answer. */
    val formulaLarge: TextStyle get() = formulaInline
}

/**
 * Static local: replacing the provided value recomposes the whole subtree under the provider
 * instead of tracking individual readers, which suits a style set that is built once per font
 * load. The default factory throws, so reading it without a provider fails loudly during
 * composition instead of falling back to empty styles; the message names PriveraTheme as the
 * wrapper to use.
 */
val LocalPriveraTextStyles = staticCompositionLocalOf<PriveraTextStyles> {
    error("PriveraTextStyles не заданы: оберните экран в PriveraTheme")
}

/**
 * Загружает шрифты из Compose Resources и возвращает [PriveraFonts].
 */
@Composable
fun rememberPriveraFonts(): PriveraFonts = PriveraFonts(
    sans = FontFamily(
        Font(Res.font.golos_text_regular, FontWeight.Normal),
        Font(Res.font.golos_text_medium, FontWeight.Medium),
        Font(Res.font.golos_text_semibold, FontWeight.SemiBold),
        Font(Res.font.golos_text_bold, FontWeight.Bold),
        Font(Res.font.golos_text_extrabold, FontWeight.ExtraBold),
    ),
    mono = FontFamily(
        Font(Res.font.jetbrains_mono_regular, FontWeight.Normal),
        Font(Res.font.jetbrains_mono_medium, FontWeight.Medium),
        Font(Res.font.jetbrains_mono_semibold, FontWeight.SemiBold),
    ),
    formula = FontFamily(
        Font(Res.font.stix_two_text_regular, FontWeight.Normal, FontStyle.Normal),
        Font(Res.font.stix_two_text_italic, FontWeight.Normal, FontStyle.Italic),
    ),
)

/**
 * 15-уровневая Material-типографика на семействе sans.
 */
fun priveraTypography(fonts: PriveraFonts): Typography = Typography(
    displayLarge = typographyStyle(fonts.sans, 52, 56, FontWeight.ExtraBold, tracking = -0.02),
    displayMedium = typographyStyle(fonts.sans, 44, 48, FontWeight.ExtraBold, tracking = -0.02),
    displaySmall = typographyStyle(fonts.sans, 36, 40, FontWeight.ExtraBold, tracking = -0.01),
    headlineLarge = typographyStyle(fonts.sans, 32, 36, FontWeight.ExtraBold),
    headlineMedium = typographyStyle(fonts.sans, 28, 32, FontWeight.ExtraBold),
    headlineSmall = typographyStyle(fonts.sans, 24, 30, FontWeight.Bold),
    titleLarge = typographyStyle(fonts.sans, 22, 28, FontWeight.Bold),
    titleMedium = typographyStyle(fonts.sans, 17, 24, FontWeight.SemiBold),
    titleSmall = typographyStyle(fonts.sans, 15, 20, FontWeight.SemiBold),
    bodyLarge = typographyStyle(fonts.sans, 16, 24, FontWeight.Normal),
    bodyMedium = typographyStyle(fonts.sans, 15, 22, FontWeight.Normal),
    bodySmall = typographyStyle(fonts.sans, 13, 18, FontWeight.Normal),
    labelLarge = typographyStyle(fonts.sans, 15, 20, FontWeight.SemiBold),
    labelMedium = typographyStyle(fonts.sans, 13, 16, FontWeight.Medium),
    labelSmall = typographyStyle(fonts.sans, 11, 16, FontWeight.Medium, tracking = 0.02),
)

/**
 * Size and line height are whole sp values, while tracking is in em, so letter spacing scales with
 * the font size. For example, displayLarge at 52 sp with -0.02 em tightens each gap by about 1.04
 * sp, and labelSmall at 11 sp with 0.02 em widens it by about 0.22 sp. The default of 0.0 adds no
 * spacing.
 */
private fun typographyStyle(
    family: FontFamily,
    size: Int,
    line: Int,
    weight: FontWeight,
    tracking: Double = 0.0,
): TextStyle = TextStyle(
    fontFamily = family,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = tracking.em,
)

/**
 * The monospace family is used for meta, data and math styles, sans only for the hero numeral, and
 * the formula family for both formula styles. The formula styles set no weight, so Compose falls
 * back to Normal, the only weight loaded for that family. The same is true of the italic face: it
 * is used only when a span asks for italic style. mathText and readableMath share 22 sp but differ
 * in line height, 28 versus 24. numeralHero's line height equals its 40 sp size, giving no extra
 * leading. metaUppercase spaces letters by 0.08 em, about 0.88 sp at 11 sp; nothing here changes
 * letter case.
 */
fun priveraTextStyles(fonts: PriveraFonts): PriveraTextStyles = PriveraTextStyles(
    metaUppercase = TextStyle(fontFamily = fonts.mono, fontWeight = FontWeight.Medium, fontSize = 11.sp, letterSpacing = 0.08.em, lineHeight = 14.sp),
    dataText = TextStyle(fontFamily = fonts.mono, fontWeight = FontWeight.Medium, fontSize = 15.sp, lineHeight = 20.sp),
    mathText = TextStyle(fontFamily = fonts.mono, fontWeight = FontWeight.Medium, fontSize = 22.sp, lineHeight = 28.sp),
    readableMath = TextStyle(fontFamily = fonts.mono, fontWeight = FontWeight.Medium, fontSize = 22.sp, lineHeight = 24.sp),
    numeralHero = TextStyle(fontFamily = fonts.sans, fontWeight = FontWeight.ExtraBold, fontSize = 40.sp, lineHeight = 40.sp, letterSpacing = (-0.02).em),
    formulaBlock = TextStyle(fontFamily = fonts.formula, fontSize = 18.sp, lineHeight = 26.sp),
    formulaInline = TextStyle(fontFamily = fonts.formula, fontSize = 24.sp, lineHeight = 32.sp),
)
