package com.mitafen.privera.core.mvi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import org.koin.compose.getKoin
import org.koin.core.parameter.ParametersHolder

/** Binds a Store's lifetime to a ViewModel: the holder's [onCleared] cancels the Store. */
class StoreHolder<S : Store<*, *, *>>(val store: S) : ViewModel() {
    /**
     * Cancels the Store's scope with the ViewModel; effects emitted afterwards are lost.
     */
    override fun onCleared() = store.onCleared()
}

/**
 * Binds an MVI [Store] to the current [androidx.lifecycle.ViewModelStoreOwner] by keeping it in a
 * [StoreHolder] view model, so recomposition and configuration changes keep the same Store.
 *
 * @param parameters Koin parameters used to resolve the Store of type [S].
 */
@Composable
public inline fun <reified S : Store<*, *, *>> rememberStore(
    noinline parameters: (() -> ParametersHolder)? = null,
): S {
    val koin = getKoin()
    // The Store type's simple name keys the holder inside the owner's ViewModelStore.
    val key = S::class.simpleName
    val initializer = remember<CreationExtras.() -> StoreHolder<*>>(koin, parameters) {
        { StoreHolder(koin.get<S>(parameters = parameters)) }
    }
    // The initializer runs only when the owner holds no StoreHolder under this key, so a changed
    // parameters lambda never replaces an existing Store.
    val holder = viewModel<StoreHolder<*>>(key = key, initializer = initializer)
    return holder.store as S
}

/**
 * Saved-state-aware variant of [rememberStore]. `parameters` receives a [SavedSlot] backed by the
 * [androidx.lifecycle.SavedStateHandle] created for the holder.
 */
@Composable
public inline fun <reified S : Store<*, *, *>> rememberSavedStore(
    noinline parameters: (SavedSlot) -> ParametersHolder,
): S {
    val koin = getKoin()
    val key = S::class.simpleName
    val initializer = remember<CreationExtras.() -> StoreHolder<*>>(koin, parameters) {
        {
            // createSavedStateHandle reads the CreationExtras receiver, so the handle can only be
            // made here, while the holder is being created, and the slot stays tied to that
            // holder.
            val slot = HandleSlot(createSavedStateHandle())
            StoreHolder(koin.get<S>(parameters = { parameters(slot) }))
        }
    }
    val holder = viewModel<StoreHolder<*>>(key = key, initializer = initializer)
    return holder.store as S
}
