package com.mitafen.privera.core.settings

import com.mitafen.privera.core.reminders.ReminderSettings
import com.mitafen.privera.core.support.PendingSupportPayment
import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Typed preferences over [Settings]: the theme choice, the update controls,
 * reminders, sync state and pending support payments.
 */
class AppSettings(private val settings: Settings) {

    /**
     * Read from storage once, at construction. After that only the [darkTheme] setter updates it,
     * so writes to the same key made through [settings] elsewhere are not seen here.
     */
    private val _darkTheme = MutableStateFlow(readDarkTheme())

    /** `true`/`false` = user override; `null` = follow the system theme. */
    val darkThemeFlow: StateFlow<Boolean?> = _darkTheme.asStateFlow()

    /**
     * Reads the cached flow value rather than storage, so this getter and [darkThemeFlow] agree.
     */
    var darkTheme: Boolean?
        get() = _darkTheme.value
        set(value) {
            // Null removes the key instead of storing a value, because the key's presence is what
            // marks a user override.
            if (value == null) settings.remove(KEY_DARK_THEME) else settings.putBoolean(KEY_DARK_THEME, value)
            _darkTheme.value = value
        }

    /** The automatic content check, on by default. */
    var autoUpdateContent: Boolean
        get() = settings.getBoolean(KEY_AUTO_UPDATE, true)
        set(value) { settings.putBoolean(KEY_AUTO_UPDATE, value) }

    /** Time of the last update check; `null` if never checked. */
    var lastUpdateCheckAt: Long?
        get() = if (settings.hasKey(KEY_LAST_CHECK)) settings.getLong(KEY_LAST_CHECK, 0L) else null
        set(value) {
            // The key is removed for null and read back with hasKey, so "never checked" stays
            // distinct from a stored 0.
            if (value == null) settings.remove(KEY_LAST_CHECK) else settings.putLong(KEY_LAST_CHECK, value)
        }

    /** The app configuration file's raw text. */
    var appConfigJson: String?
        get() = settings.getStringOrNull(KEY_APP_CONFIG)
        set(value) {
            if (value == null) settings.remove(KEY_APP_CONFIG) else settings.putString(KEY_APP_CONFIG, value)
        }

    /** Time of the configuration's last fetch. */
    var appConfigFetchedAt: Long?
        get() = if (settings.hasKey(KEY_APP_CONFIG_AT)) settings.getLong(KEY_APP_CONFIG_AT, 0L) else null
        set(value) {
            if (value == null) settings.remove(KEY_APP_CONFIG_AT) else settings.putLong(KEY_APP_CONFIG_AT, value)
        }

    /** The daily reminder switch; off until the user turns it on. */
    var remindersOn: Boolean
        get() = settings.getBoolean(KEY_REMINDERS_ON, false)
        set(value) { settings.putBoolean(KEY_REMINDERS_ON, value) }

    /** Minutes after midnight of the daily reminder. */
    var reminderMinute: Int
        get() = settings.getInt(KEY_REMINDERS_MINUTE, DEFAULT_REMINDER_MINUTE)
        set(value) { settings.putInt(KEY_REMINDERS_MINUTE, value) }

    /** Whether the reminder offer has already been shown. */
    var reminderOfferShown: Boolean
        get() = settings.getBoolean(KEY_REMINDER_OFFER_SHOWN, false)
        set(value) { settings.putBoolean(KEY_REMINDER_OFFER_SHOWN, value) }

    /** The sync code, if any. */
    var syncKeyCode: String?
        get() = settings.getStringOrNull(KEY_SYNC_KEY)
        set(value) { if (value == null) settings.remove(KEY_SYNC_KEY) else settings.putString(KEY_SYNC_KEY, value) }

    /** The sync version [syncKeyCode] is at. */
    var syncVersion: Long?
        get() = if (settings.hasKey(KEY_SYNC_VERSION)) settings.getLong(KEY_SYNC_VERSION, 0L) else null
        set(value) { if (value == null) settings.remove(KEY_SYNC_VERSION) else settings.putLong(KEY_SYNC_VERSION, value) }

    /** The hash of the local data at [syncVersion]. */
    var syncLocalHash: String?
        get() = settings.getStringOrNull(KEY_SYNC_HASH)
        set(value) { if (value == null) settings.remove(KEY_SYNC_HASH) else settings.putString(KEY_SYNC_HASH, value) }

    /** Time of the last sync; `null` if never synced. */
    var syncedAt: Long?
        get() = if (settings.hasKey(KEY_SYNCED_AT)) settings.getLong(KEY_SYNCED_AT, 0L) else null
        set(value) { if (value == null) settings.remove(KEY_SYNCED_AT) else settings.putLong(KEY_SYNCED_AT, value) }

    /** The sync endpoint override; `null` uses the default. */
    val syncUrlOverride: String? get() = settings.getStringOrNull(KEY_SYNC_URL)

    /** Time of the most recent acknowledged support. */
    var supportedAt: Long?
        get() = if (settings.hasKey(KEY_SUPPORTED_AT)) settings.getLong(KEY_SUPPORTED_AT, 0L) else null
        set(value) {
            if (value == null) settings.remove(KEY_SUPPORTED_AT) else settings.putLong(KEY_SUPPORTED_AT, value)
        }

    /**
     * Support payments still pending, stored as `id@createdAt` entries joined
     * by `;`; malformed entries are skipped on read.
     */
    var pendingSupportPayments: List<PendingSupportPayment>
        get() = (settings.getStringOrNull(KEY_PENDING_SUPPORT) ?: "")
            .split(';')
            .mapNotNull { entry ->
                val id = entry.substringBefore('@')
                // With no '@', substringAfter gives "" and toLongOrNull gives null, so the entry
                // is dropped. For example, "p1@1700;bad;;@5;p2@x" reads back as only p1 at 1700.
                val at = entry.substringAfter('@', "").toLongOrNull()
                // An empty id, as in "@5", is dropped. So is the empty string that split(';')
                // yields for a missing key or a doubled ';'.
                if (id.isNotEmpty() && at != null) PendingSupportPayment(id, at) else null
            }
        set(value) {
            // An empty list removes the key, and a missing key reads back as an empty list. Ids
            // containing ';' or '@' do not read back intact, since both are separators.
            if (value.isEmpty()) settings.remove(KEY_PENDING_SUPPORT)
            else settings.putString(
                KEY_PENDING_SUPPORT,
                value.joinToString(";") { "${it.id}@${it.createdAt}" },
            )
        }

    /** The support endpoint override. */
    val supportUrlOverride: String? get() = settings.getStringOrNull(KEY_SUPPORT_URL)

    /** The content index address override; `null` uses the default. */
    val contentIndexUrlOverride: String? get() = settings.getStringOrNull(KEY_CONTENT_INDEX_URL)

    /** The app config address override; `null` uses the default. */
    val appConfigUrlOverride: String? get() = settings.getStringOrNull(KEY_APP_CONFIG_URL)

    /** The current reminder preferences, for scheduling. */
    val reminders: ReminderSettings get() = ReminderSettings(remindersOn, reminderMinute)

    /**
     * The hasKey check comes first because getBoolean's false default would make "no override"
     * look like a light-theme override.
     */
    private fun readDarkTheme(): Boolean? =
        if (settings.hasKey(KEY_DARK_THEME)) settings.getBoolean(KEY_DARK_THEME, false) else null

    private companion object {
        const val KEY_DARK_THEME = "dark_theme"
        const val KEY_AUTO_UPDATE = "auto_update_content"
        const val KEY_LAST_CHECK = "last_update_check_at"
        const val KEY_APP_CONFIG = "app_config_json"
        const val KEY_APP_CONFIG_AT = "app_config_fetched_at"
        const val KEY_REMINDERS_ON = "reminders_on"
        const val KEY_REMINDERS_MINUTE = "reminders_minute"
        const val KEY_REMINDER_OFFER_SHOWN = "reminder_offer_shown"
        const val KEY_SYNC_KEY = "sync_key"
        const val KEY_SYNC_VERSION = "sync_version"
        const val KEY_SYNC_HASH = "sync_local_hash"
        const val KEY_SYNCED_AT = "synced_at"
        const val KEY_SYNC_URL = "sync_url"
        const val KEY_SUPPORTED_AT = "supported_at"
        const val KEY_PENDING_SUPPORT = "pending_support_payments"
        const val KEY_SUPPORT_URL = "support_url"
        const val KEY_CONTENT_INDEX_URL = "content_index_url"
        const val KEY_APP_CONFIG_URL = "app_config_url"
        /**
         * 18 * 60 = 1080 minutes after midnight.
         */
        const val DEFAULT_REMINDER_MINUTE = 18 * 60 // 18:00
    }
}
