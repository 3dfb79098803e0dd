package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.article.presentation.ArticleStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves an [ArticleStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class ArticleStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<ArticleStore> {
    /**
     * The extras are never read. With null parameters, ArticleStore resolves without arguments; a
     * non-null lambda is invoked each time Koin resolves.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<ArticleStore> =
        StoreHolder(koin.get<ArticleStore>(parameters = parameters))
}
