/*
 * Filters an article state flow down to states whose loading flag is false, subscribing to the
 * source on each collect.
 */
package com.mitafen.privera.feature.article.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only the states whose loading has finished.
 */
internal class NotLoadingStateFlow(
    private val source: Flow<ArticleContract.State>,
) : Flow<ArticleContract.State> {
    override suspend fun collect(collector: FlowCollector<ArticleContract.State>) {
        // States still loading are dropped, not held back for later.
        source.collect { state ->
            if (!state.loading) collector.emit(state)
        }
    }
}
