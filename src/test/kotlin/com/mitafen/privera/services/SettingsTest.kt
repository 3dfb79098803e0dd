/*
 * Sets dark theme on and auto-update off through one SettingsStore, checks that both values are
 * already in the app's Settings, then loads a second store from the same app and checks that its
 * state carries them.
 */
package com.mitafen.privera.services

import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.feature.settings.presentation.SettingsContract.Intent
import com.mitafen.privera.feature.settings.presentation.SettingsStore
import com.mitafen.privera.learning.LearningApp
import com.mitafen.privera.learning.await
import com.russhwolf.settings.Settings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class SettingsTest {
    @Test
    fun theChosenThemeAndAutoUpdateAreKeptForTheNextStore() = LearningApp().use { app ->
        val store = app.store<SettingsStore>()
        store.dispatch(Intent.SetDarkTheme(true))
        store.dispatch(Intent.SetAutoUpdate(false))

        val stored = AppSettings(app.koin.get<Settings>())
        assertEquals(true, stored.darkTheme)
        assertFalse(stored.autoUpdateContent)

        val next = app.store<SettingsStore>().also { it.dispatch(Intent.Load) }
        // A non-null summary marks that Load has finished, so the flags are read only after it.
        val state = next.await { it.summary != null }
        assertEquals(true, state.darkTheme)
        assertFalse(state.autoUpdate)
    }
}
