package com.mitafen.privera.core.mvi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A Store: a reducer [update], an effect/command [dispatch], and one-off
 * [sideEffect]s. State is exposed as a [StateFlow].
 */
abstract class Store<State : Any, Intent : Any, SideEffect : Any>(initialState: State) {

    /**
     * SupervisorJob keeps one failed child from cancelling the rest; Main.immediate runs work
     * inline when already on the main thread.
     */
    protected val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(initialState)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Replay is zero: effects emitted with no collector are dropped, and emit suspends once 16 are
     * buffered.
     */
    private val _sideEffect = MutableSharedFlow<SideEffect>(extraBufferCapacity = 16)
    val sideEffect: SharedFlow<SideEffect> = _sideEffect.asSharedFlow()

    /** Handle every user action. Reducers update [State] via [update]; effects use [emit]. */
    abstract fun dispatch(intent: Intent)

    /** Pure state transition. The only writer of [state]. */
    fun update(reducer: (State) -> State) {
        // The reducer may run more than once under contention, so it must have no side effects.
        _state.update(reducer)
    }

    /** Emit a one-off effect to the UI. */
    protected fun emit(effect: SideEffect) {
        // Does nothing once onCleared has cancelled the scope.
        scope.launch { _sideEffect.emit(effect) }
    }

    /** Release the Store's scope, cancelling in-flight work. */
    open fun onCleared() {
        scope.cancel()
    }
}
