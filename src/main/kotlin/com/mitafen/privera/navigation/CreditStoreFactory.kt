package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.credit.presentation.CreditStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves a [CreditStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class CreditStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<CreditStore> {
    /**
     * The extras are never read. A null parameters lambda resolves CreditStore without arguments;
     * otherwise Koin calls it anew on each resolution.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<CreditStore> =
        StoreHolder(koin.get<CreditStore>(parameters = parameters))
}
