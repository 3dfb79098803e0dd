package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.subnet.presentation.SubnetStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves a [SubnetStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class SubnetStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<SubnetStore> {
    /**
     * The extras are never read. When parameters is null, SubnetStore resolves without arguments;
     * otherwise Koin calls the lambda per resolution.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<SubnetStore> =
        StoreHolder(koin.get<SubnetStore>(parameters = parameters))
}
