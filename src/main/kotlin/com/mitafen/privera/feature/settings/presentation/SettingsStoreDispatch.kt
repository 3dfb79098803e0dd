/*
 * Wraps the store as a plain function type, so a callback can forward each intent straight to
 * dispatch.
 */
package com.mitafen.privera.feature.settings.presentation

/** Передаёт намерения экрана в [SettingsStore.dispatch]. */
internal class SettingsStoreDispatch(private val store: SettingsStore) : (SettingsContract.Intent) -> Unit {
    override fun invoke(intent: SettingsContract.Intent) {
        store.dispatch(intent)
    }
}
