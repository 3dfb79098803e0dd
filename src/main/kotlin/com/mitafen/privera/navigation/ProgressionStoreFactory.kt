package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.progression.presentation.ProgressionStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves a [ProgressionStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class ProgressionStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<ProgressionStore> {
    /**
     * The extras are never read. Null parameters mean ProgressionStore resolves without arguments;
     * otherwise the lambda runs on each Koin resolution.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<ProgressionStore> =
        StoreHolder(koin.get<ProgressionStore>(parameters = parameters))
}
