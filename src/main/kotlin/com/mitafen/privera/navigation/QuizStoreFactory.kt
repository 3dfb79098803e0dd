package com.mitafen.privera.navigation

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import com.mitafen.privera.core.mvi.HandleSlot
import com.mitafen.privera.core.mvi.StoreHolder
import com.mitafen.privera.feature.quiz.presentation.QuizStore
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder

/**
 * Resolves a [QuizStore] from the Koin root scope on every invocation and wraps it
 * in a [StoreHolder].
 *
 * The parameter factory is handed a [HandleSlot] holding the SavedStateHandle
 * created from the [CreationExtras].
 */
class QuizStoreFactory(
    private val koin: Koin,
    private val parametersFactory: (HandleSlot) -> ParametersHolder,
) : (CreationExtras) -> StoreHolder<QuizStore> {
    override fun invoke(extras: CreationExtras): StoreHolder<QuizStore> {
        // createSavedStateHandle throws unless the extras carry saved-state and view-model-store
        // owners. Each invocation creates its own handle and slot.
        val slot = HandleSlot(extras.createSavedStateHandle())
        // The lambda captures the slot, so parametersFactory runs only when Koin resolves
        // QuizStore, and always with this invocation's handle.
        return StoreHolder(
            koin.get<QuizStore>(parameters = { parametersFactory(slot) }),
        )
    }
}
