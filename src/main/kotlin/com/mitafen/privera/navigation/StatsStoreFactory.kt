package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.stats.presentation.StatsStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves a [StatsStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class StatsStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<StatsStore> {
    /**
     * The extras are never read. With null parameters StatsStore resolves without arguments;
     * otherwise Koin invokes the lambda per resolution.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<StatsStore> =
        StoreHolder(koin.get<StatsStore>(parameters = parameters))
}
