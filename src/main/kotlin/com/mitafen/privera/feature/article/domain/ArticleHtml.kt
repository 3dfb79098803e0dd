/*
 * Fills an article HTML template by replacing fixed placeholders with the scroll offset, body
 * class, KaTeX and mhchem sources, theme CSS variables and the body, using one chain of string
 * replacements.
 */
package com.mitafen.privera.feature.article.domain

/** Pure assembly of the article document template. */
object ArticleHtml {
    /**
     * Replacements run in this order, so later steps also scan text inserted earlier. A nonzero
     * revision appends a comment such as <!-- r3 -->, changing the document even when the body is
     * the same.
     */
    fun build(
        template: String,
        katexCss: String,
        katexJs: String,
        mhchemJs: String,
        bodyHtml: String,
        theme: ArticleTheme,
        scrollY: Int = 0,
        labsEnabled: Boolean = false,
        revision: Int = 0,
    ): String =
        template
            .replace("%%SCROLL_Y%%", scrollY.toString())
            .replace("%%BODY_CLASS%%", if (labsEnabled) "labs-on" else "")
            .replace("%%KATEX_CSS%%", katexCss)
            .replace("%%KATEX_JS%%", katexJs)
            .replace("%%MHCHEM_JS%%", mhchemJs)
            .replace("%%THEME%%", themeVariables(theme))
            .replace("%%BODY%%", if (revision == 0) bodyHtml else "$bodyHtml<!-- r$revision -->")

    private fun themeVariables(theme: ArticleTheme): String =
        buildString {
            append("--bg: ").append(theme.background).append("; ")
            append("--fg: ").append(theme.foreground).append("; ")
            append("--surface: ").append(theme.surface).append("; ")
            append("--accent: ").append(theme.accent).append("; ")
            append("--error: ").append(theme.error).append("; ")
            // The sp size is written with a px unit, so 16 yields "--font-size: 16px;".
            append("--font-size: ").append(theme.fontSizeSp).append("px;")
        }
}
