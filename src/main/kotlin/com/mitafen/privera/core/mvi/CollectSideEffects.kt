package com.mitafen.privera.core.mvi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.Flow

/** Collects [flow] for the Composable's lifetime, invoking [onEffect] per effect. */
@Composable
fun <T> CollectSideEffects(flow: Flow<T>, onEffect: suspend (T) -> Unit) {
    // Keyed only on flow: a new flow restarts collection, but a changed onEffect lambda is not
    // picked up until then.
    LaunchedEffect(flow) {
        flow.collect { onEffect(it) }
    }
}
