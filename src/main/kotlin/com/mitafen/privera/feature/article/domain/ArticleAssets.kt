package com.mitafen.privera.feature.article.domain

import com.mitafen.privera.core.util.decodeUtf8
import privera.app.generated.resources.Res

/**
 * Builds the article document HTML. The template and the KaTeX assets are read
 * once from files/article/ and files/katex/ and then kept.
 */
class ArticleAssets {
    /**
     * The four fields are filled together and mhchem last, so checking only mhchem decides whether
     * any of them still need loading: a load that stopped part way is done again in full.
     */
    private var template: String? = null
    private var css: String? = null
    private var js: String? = null
    private var mhchem: String? = null
    
    suspend fun buildDocument(
        bodyHtml: String,
        theme: ArticleTheme,
        scrollY: Int = 0,
        labsEnabled: Boolean = false,
        revision: Int = 0,
    ): String {
        // All assets are loaded together on the first call.
        if (mhchem == null) {
            // Once all four are read, every later call of this instance reuses them.
            template = Res.readBytes("files/article/template.html").decodeUtf8()
            css = Res.readBytes("files/katex/katex.css").decodeUtf8()
            js = Res.readBytes("files/katex/katex.js").decodeUtf8()
            mhchem = Res.readBytes("files/katex/mhchem.js").decodeUtf8()
        }
        return ArticleHtml.build(
            template!!, css!!, js!!, mhchem!!, bodyHtml, theme, scrollY, labsEnabled, revision,
        )
    }
}
