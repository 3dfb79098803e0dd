/*
 * Adapts a flow of article states into the article/quiz pairs that ArticleDocumentCollector takes
 * as input.
 */
package com.mitafen.privera.feature.article.presentation

import com.mitafen.privera.core.model.Article
import com.mitafen.privera.core.model.QuizSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each state to its article/quiz pair.
 */
internal class ArticleQuizPairFlow(
    private val source: Flow<ArticleContract.State>,
) : Flow<Pair<Article?, QuizSummary?>> {
    override suspend fun collect(collector: FlowCollector<Pair<Article?, QuizSummary?>>) {
        // There is no deduplication: each upstream state yields a pair, even when its article and
        // quiz are unchanged.
        source.collect { state -> collector.emit(state.article to state.quiz) }
    }
}
