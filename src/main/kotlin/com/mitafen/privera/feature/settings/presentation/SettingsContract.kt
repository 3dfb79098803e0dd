/*
 * Defines the settings screen's contract: the intents the screen sends, the state it renders, and
 * an empty side-effect marker. The intents cover loading, update checks, preference toggles, the
 * reminder time and a denied notification permission.
 */
package com.mitafen.privera.feature.settings.presentation

import com.mitafen.privera.core.db.ContentSummary
import com.mitafen.privera.core.support.SupportLevels

object SettingsContract {
    interface SideEffect {}

    sealed interface Intent {
        data object Load : Intent
        data object CheckUpdates : Intent

        /**
         * The value is nullable, so it carries three states, matching the darkTheme field in
         * State, which defaults to null.
         */
        data class SetDarkTheme(val value: Boolean?) : Intent
        data class SetAutoUpdate(val value: Boolean) : Intent
        data class SetReminders(val value: Boolean) : Intent
        /** Минута суток. */
        data class SetReminderTime(val minute: Int) : Intent

        data object NotificationsDenied : Intent
    }

    /**
     * reminderMinute defaults to 18 * 60 = 1080, the minute of day for 18:00.
     */
    data class State(
        val summary: ContentSummary? = null,

        val lastCheckAt: Long? = null,
        val checking: Boolean = false,
        val updateMessage: String? = null,

        val darkTheme: Boolean? = null,
        val autoUpdate: Boolean = true,
        val projects: List<ProjectLink> = emptyList(),

        val remindersOn: Boolean = false,
        val reminderMinute: Int = 18 * 60,
        val notificationsDenied: Boolean = false,

        val syncOn: Boolean = false,
        val syncedAt: Long? = null,

        val supportShown: Boolean = false,
        val supported: Boolean = false,
        val supportNote: String = SupportLevels.paymentNote(false),
    )
}
