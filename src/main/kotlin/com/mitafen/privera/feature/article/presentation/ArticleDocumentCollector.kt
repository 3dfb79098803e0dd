/*
 * Turns each article/quiz pair into a complete HTML document and publishes it through
 * documentState. The article body is joined with an optional quiz footer and report link. The
 * result goes to ArticleAssets.buildDocument together with the theme, the scroll offset saved in
 * ArticleStore and the current external revision. A null article leaves a null document.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.runtime.MutableState
import com.mitafen.privera.core.model.Article
import com.mitafen.privera.core.model.QuizSummary
import com.mitafen.privera.feature.article.domain.ArticleAssets
import com.mitafen.privera.feature.article.domain.ArticleTheme
import com.mitafen.privera.feature.quiz.presentation.QuizHtml
import kotlinx.coroutines.flow.FlowCollector

/** Rebuilds the article document whenever the article/quiz pair changes. */
internal class ArticleDocumentCollector(
    private val reportEmail: String?,
    private val assets: ArticleAssets,
    private val theme: ArticleTheme,
    private val store: ArticleStore,
    private val labsBase: String?,
    private val externalRevisionState: MutableState<Int>,
    private val documentState: MutableState<String?>,
) : FlowCollector<Pair<Article?, QuizSummary?>> {
    /**
     * Scroll offset and revision are read only when a pair arrives, so a change to either alone
     * does not rebuild the document until the next emission.
     */
    override suspend fun emit(value: Pair<Article?, QuizSummary?>) {
        val (article, quiz) = value
        val result = article?.let { loaded ->
            // Quiz footer, followed by the error-report link when a report address is configured.
            val quizBlock = quiz?.let { QuizHtml.articleFooter(loaded.id, it) }.orEmpty() +
                (reportEmail?.let {
                    "<p class=\"report-footer\"><a href=\"https://report.invalid/\">\u041d\u0430\u0448\u043b\u0438 \u043e\u0448\u0438\u0431\u043a\u0443?</a></p>"
                }.orEmpty())
            // The footer follows the body; with no quiz and no report address it is empty, so html
            // equals bodyHtml.
            val html = loaded.bodyHtml + quizBlock
            val scrollY = store.state.value.scrollY
            assets.buildDocument(
                html,
                theme,
                scrollY,
                labsBase != null,
                externalRevisionState.value,
            )
        }
        // Also assigned when the result is null, so a pair without an article clears any earlier
        // document.
        documentState.value = result
    }
}
