package com.mitafen.privera.lessons

import com.mitafen.privera.core.mvi.Store
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin

/** One app for the test class, started as a new user starts it (see learning/LearningApp). */
object LearningApp {
    val koin: Koin by lazy { com.mitafen.privera.learning.LearningApp().koin }
}

/** Dispatches [intent] and waits for the first state that passes [done]. */
suspend fun <S : Any, I : Any> Store<S, I, *>.after(intent: I, done: (S) -> Boolean): S {
    dispatch(intent)
    return withTimeout(30_000) { state.first(done) }
}
