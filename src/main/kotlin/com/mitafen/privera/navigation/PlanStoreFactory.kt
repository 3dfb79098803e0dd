package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.plan.presentation.PlanStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves a [PlanStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class PlanStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<PlanStore> {
    /**
     * The extras are never read. Null parameters resolve PlanStore without arguments; otherwise
     * the lambda is invoked per Koin resolution.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<PlanStore> =
        StoreHolder(koin.get<PlanStore>(parameters = parameters))
}
