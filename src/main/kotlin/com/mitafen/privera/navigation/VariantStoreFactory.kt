package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.variant.presentation.VariantStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves a [VariantStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class VariantStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<VariantStore> {
    /**
     * The extras are never read. A null parameters lambda resolves VariantStore without arguments;
     * otherwise Koin invokes it on each resolution.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<VariantStore> =
        StoreHolder(koin.get<VariantStore>(parameters = parameters))
}
