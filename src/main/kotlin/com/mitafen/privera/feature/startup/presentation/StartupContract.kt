/*
 * Startup state tracks readiness and the last error message; the store handles Start and Retry
 * identically, and Ready signals completion.
 */
package com.mitafen.privera.feature.startup.presentation

/**
 * MVI-контракт стартовой фичи. Эффекты здесь — чистые маркеры.
 */
object StartupContract {
    data class State(
        val ready: Boolean = false,
        val error: String? = null,
    )

    sealed interface Intent {
        data object Start : Intent
        data object Retry : Intent
    }

    sealed interface SideEffect {
        data object Ready : SideEffect
    }
}
