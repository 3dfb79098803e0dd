/*
 * Defines the colour values for the light and dark themes as plain ARGB numbers, with the alpha
 * byte first, so 0xFF means fully opaque. Brand holds four fixed constants. Tokens groups every
 * themeable role and nests Elements for element-box fills. The two instances, light and dark, are
 * built once when the object is first accessed and contain only read-only values, so callers pick
 * one and read its fields.
 */
package com.mitafen.privera.designsystem

/**
 * Privera colour tokens for the light and dark themes.
 *
 * Values are ARGB `Long`s.
 */
object PriveraPalette {

    /** Brand constants. Resolve through a [Tokens] for UI use. */
    object Brand {
        /**
         * Being const, these values are inlined wherever they are used. The light and dark themes
         * repeat the same numbers as literals instead of referencing these constants, so editing a
         * value here leaves both themes unchanged.
         */
        const val INK: Long = 0xFF1D1B20
        const val PAPER: Long = 0xFFF6F4EF
        /**
         * Light primary and the light math accent both carry this same value.
         */
        const val ACCENT: Long = 0xFF6750A4
        /**
         * Equals light.supportLevelHeart; the dark theme uses a different red for that role.
         */
        const val MITAFEN: Long = 0xFF851313
    }

    /** The themeable colour roles, filled in for both [light] and [dark]. */
    data class Tokens(
        // Surfaces
        val background: Long,
        val surface: Long,
        val surfaceHigh: Long,
        // Text
        val ink: Long,
        val inkSecondary: Long,
        val muted: Long,
        // Structure
        val hairline: Long,
        val paperGrid: Long,          // translucent grid tint drawn over the background
        // Accents
        val primary: Long,
        val onPrimary: Long,
        val primaryContainer: Long,
        val onPrimaryContainer: Long,
        // Attention / state
        val attention: Long,
        val attentionContainer: Long,
        val scanPaper: Long,
        val scanInk: Long,
        val supportPlate: Long,
        val supportLevelHeart: Long,
        val success: Long,
        val successContainer: Long,
        val error: Long,
        val onError: Long,
        val errorContainer: Long,
        val onErrorContainer: Long,
        // Subjects: (accent, container)
        val math: Pair<Long, Long>,
        val physics: Pair<Long, Long>,
        val chemistry: Pair<Long, Long>,
        val russian: Pair<Long, Long>,
        val informatics: Pair<Long, Long>,
        val biology: Pair<Long, Long>,
        // Element-class fills
        val elements: Elements,
    )

    /** Element-box fill per class. */
    data class Elements(
        val main: Long,
        val side: Long,
        val p: Long,
        val d: Long,
        val f: Long,
        val nonmetal: Long,
    )

    /**
     * Subject pairs are (accent, container). Math reuses primary and primaryContainer, and
     * chemistry reuses success and successContainer. The paperGrid alpha of 0x0E is 14/255, about
     * 5.5% opacity, so the ink-coloured grid stays faint over the paper background.
     */
    val light: Tokens = Tokens(
        background = 0xFFF6F4EF,        // Brand.PAPER
        surface = 0xFFFFFFFF,           // pure white
        surfaceHigh = 0xFFECE9E2,
        ink = 0xFF1D1B20,               // Brand.INK
        inkSecondary = 0xFF514E56,
        muted = 0xFF69656D,
        hairline = 0xFFDCD9D3,
        paperGrid = 0x0E1D1B20,                  // Brand.INK at alpha 0x0E
        primary = 0xFF6750A4,           // Brand.ACCENT
        onPrimary = 0xFFFFFFFF,
        primaryContainer = 0xFFECE6F6,
        onPrimaryContainer = 0xFF22005D,
        attention = 0xFFA4461A,
        attentionContainer = 0xFFF3E6DE,
        scanPaper = 0xFFFFFFFF,
        scanInk = 0xFF16181D,
        supportPlate = 0xFFFFFFFF,
        supportLevelHeart = 0xFF851313, // Brand.MITAFEN
        success = 0xFF2F6B4F,
        successContainer = 0xFFE0EDE5,
        error = 0xFFB3261E,
        onError = 0xFFFFFFFF,
        errorContainer = 0xFFF9DEDC,
        onErrorContainer = 0xFF410E0B,
        math = 0xFF6750A4 to 0xFFECE6F6,
        physics = 0xFF2B4B8C to 0xFFE2E8F3,
        chemistry = 0xFF2F6B4F to 0xFFE0EDE5,
        russian = 0xFFB23A2E to 0xFFF6E2DE,
        informatics = 0xFF8A5A00 to 0xFFF4E9D3,
        biology = 0xFF4E6B12 to 0xFFE8EED6,
        elements = Elements(
            main = 0xFFE4DEF4,
            side = 0xFFE8E5DE,
            p = 0xFFF4DDD6,
            d = 0xFFDDE4F0,
            f = 0xFFDCEBE1,
            nonmetal = 0xFFF5E6C8,
        ),
    )

    /**
     * Roles are inverted here: light text sits on near-black surfaces, and containers are darker
     * than the accents they hold. scanPaper and scanInk keep exactly the values from light, so
     * those two roles do not change with the theme. paperGrid is paper at alpha 0x0B, which is
     * 11/255, about 4.3% opacity. As in light, math matches primary and chemistry matches success.
     */
    val dark: Tokens = Tokens(
        background = 0xFF131116,
        surface = 0xFF1D1B20,           // Brand.INK
        surfaceHigh = 0xFF27242C,
        ink = 0xFFF2EFE9,
        inkSecondary = 0xFFC9C4CE,
        muted = 0xFFA39EA9,
        hairline = 0xFF35323A,
        paperGrid = 0x0BF6F4EF,                  // Brand.PAPER at alpha 0x0B
        primary = 0xFFCFBCFF,
        onPrimary = 0xFF381E72,
        primaryContainer = 0xFF4F378B,
        onPrimaryContainer = 0xFFEADDFF,
        attention = 0xFFFFB68A,
        attentionContainer = 0xFF33231B,
        scanPaper = 0xFFFFFFFF,
        scanInk = 0xFF16181D,
        supportPlate = 0xFFF6F4EF,      // Brand.PAPER
        supportLevelHeart = 0xFFC64545,
        success = 0xFF9ED6B8,
        successContainer = 0xFF1A3328,
        error = 0xFFF2B8B5,
        onError = 0xFF601410,
        errorContainer = 0xFF8C1D18,
        onErrorContainer = 0xFFF9DEDC,
        math = 0xFFCFBCFF to 0xFF2E2645,
        physics = 0xFFAFC6FF to 0xFF1D2A45,
        chemistry = 0xFF9ED6B8 to 0xFF1A3328,
        russian = 0xFFFFB4A8 to 0xFF3D201C,
        informatics = 0xFFF0C36A to 0xFF382B10,
        biology = 0xFFBCD68A to 0xFF262E14,
        elements = Elements(
            main = 0xFF3A3150,
            side = 0xFF2A272F,
            p = 0xFF4A2E2B,
            d = 0xFF26324A,
            f = 0xFF24392D,
            nonmetal = 0xFF463A1E,
        ),
    )
}
