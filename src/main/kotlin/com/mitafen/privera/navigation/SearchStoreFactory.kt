package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.search.presentation.SearchStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves a [SearchStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class SearchStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<SearchStore> {
    /**
     * The extras are never read. If parameters is null, SearchStore resolves without arguments;
     * otherwise Koin calls the lambda on each resolution.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<SearchStore> =
        StoreHolder(koin.get<SearchStore>(parameters = parameters))
}
