package com.mitafen.privera.navigation

import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.infovolume.presentation.InfoVolumeStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves an [InfoVolumeStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 */
class InfoVolumeStoreFactory(
    private val koin: Koin,
    private val parameters: (() -> ParametersHolder)?,
) : (CreationExtras) -> StoreHolder<InfoVolumeStore> {
    /**
     * The extras are never read. Null parameters resolve InfoVolumeStore without arguments; a
     * non-null lambda is called again on every Koin resolution.
     */
    override fun invoke(extras: CreationExtras): StoreHolder<InfoVolumeStore> =
        StoreHolder(koin.get<InfoVolumeStore>(parameters = parameters))
}
