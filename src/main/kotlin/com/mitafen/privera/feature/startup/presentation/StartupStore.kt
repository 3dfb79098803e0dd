/*
 * Runs the startup sequence in the store's scope on Start or Retry: install bundled content, start
 * auto-update, refresh AppConfig, request review sync, then adopt variant history. Any exception
 * from the first four steps stores its message, or a fallback text, in error and does not set
 * ready, so Retry reruns the whole sequence.
 */
package com.mitafen.privera.feature.startup.presentation

import com.mitafen.privera.core.appconfig.AppConfigSource
import com.mitafen.privera.core.content.BundledContentInstaller
import com.mitafen.privera.core.content.ContentAutoUpdate
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.reminders.ReviewSync
import kotlinx.coroutines.launch

/**
 * Устанавливает бандл контента, запускает автообновление, фоновое обновление AppConfig
 * и синхронизацию оценок при старте приложения.
 * Пока установка не завершена, [StartupContract.State.ready] = false.
 */
class StartupStore(
    private val installer: BundledContentInstaller,
    private val autoUpdate: ContentAutoUpdate,
    private val appConfig: AppConfigSource,
    private val reviewSync: ReviewSync,
    private val adoptVariantHistory: suspend () -> Unit = {},
) : Store<StartupContract.State, StartupContract.Intent, StartupContract.SideEffect>(
    StartupContract.State()
) {
    override fun dispatch(intent: StartupContract.Intent) {
        when (intent) {
            StartupContract.Intent.Start, StartupContract.Intent.Retry -> install()
        }
    }

    private fun install() {
        scope.launch {
            // Clears the previous error first, so a Retry does not show a stale message while it
            // runs.
            update { it.copy(error = null) }
            try {
                installer.installIfNeeded()
                autoUpdate.startIfEnabled()
                appConfig.refreshInBackground()
                reviewSync.request()
                runCatching { adoptVariantHistory() } // ошибка здесь не мешает старту
                // ready becomes true before Ready is emitted, so collectors reacting to the effect
                // already see the ready state.
                update { it.copy(ready = true) }
                emit(StartupContract.SideEffect.Ready)
            } catch (e: Exception) {
                update {
                    it.copy(
                        error = e.message ?: "Не удалось подготовить справочник",
                    )
                }
            }
        }
    }
}
