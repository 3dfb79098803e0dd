package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.variant.presentation.VariantHistoryStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves a [VariantHistoryStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class VariantHistoryStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<VariantHistoryStore> {
    /**
     * The extras are never read. With null parameters VariantHistoryStore resolves without
     * arguments; a non-null lambda is called on every Koin resolution.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<VariantHistoryStore> =
        StoreHolder(koin.get<VariantHistoryStore>(parameters = parameters))
}
