package com.mitafen.privera.core.content

import com.mitafen.privera.core.settings.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Автообновление контента. При включённой настройке один раз за сессию
 * запускает проверку в фоне на переданном scope, независимо от UI.
 */
class ContentAutoUpdate(
    private val settings: AppSettings,
    private val check: suspend () -> UpdateResult,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private var started = false

    /** Запускает проверку, если включена настройка autoUpdateContent.
     *  Повторные вызовы за сессию ничего не делают. */
    fun startIfEnabled() {
        // A disabled setting leaves started false, so a call after enabling can still launch.
        if (started || !settings.autoUpdateContent) return
        started = true
        // With the default SupervisorJob scope, a failing check does not cancel the scope.
        scope.launch { check() }
    }
}
