/*
 * Settings screen state holder that copies persisted AppSettings into UI state, writes each toggle
 * back to settings before updating state, and turns an update check into a message for the user.
 * Collecting the config flow keeps project links and support visibility current. Reminder changes
 * call resync once the stored value and state are both updated. check() finishes by calling
 * load(), so the summary and check time are refreshed from storage.
 */
package com.mitafen.privera.feature.settings.presentation

import com.mitafen.privera.core.appconfig.AppConfig
import com.mitafen.privera.core.appconfig.currentPlatform
import com.mitafen.privera.core.appconfig.withUtm
import com.mitafen.privera.core.content.UpdateResult
import com.mitafen.privera.core.db.PackageDao
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.support.SupportLevels
import com.mitafen.privera.core.util.nowMillis
import com.mitafen.privera.feature.settings.presentation.SettingsContract.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Settings actor: theme, auto-update, reminders (with denial revert), support. */
class SettingsStore(
    private val packageDao: PackageDao,
    private val settings: AppSettings,
    config: StateFlow<AppConfig> = MutableStateFlow(AppConfig.EMPTY),
    private val resync: () -> Unit = {},
    private val supportAvailable: Boolean = false,
    private val supportSwitch: Boolean = false,
    private val checkUpdates: suspend () -> UpdateResult,
) : Store<SettingsContract.State, SettingsContract.Intent, SettingsContract.SideEffect>(
    SettingsContract.State(
        supportShown = supportAvailable && (!supportSwitch || config.value.supportEnabled),
        supported = settings.supportedAt != null,
        supportNote = SupportLevels.paymentNote(supportSwitch),
    ),
) {

    init {
        // The initial state already uses config.value. This collector then rebuilds the links and
        // support flag on each emission for as long as the store scope is active.
        scope.launch {
            config.collect { cfg ->
                val links = cfg.projects.map { project ->
                    ProjectLink(project, withUtm(project.url, project.id, currentPlatform, "settings"))
                }
                // Same rule as the constructor. With supportAvailable=true, supportSwitch=true and
                // supportEnabled=false, support is hidden; with supportSwitch=false it is shown
                // whatever the config says.
                val supportShown = supportAvailable && (!supportSwitch || cfg.supportEnabled)
                update {
                    it.copy(
                        projects = links,
                        supportShown = supportShown,
                    )
                }
            }
        }
    }

    override fun dispatch(intent: Intent) {
        when (intent) {
            Intent.Load -> load()
            Intent.CheckUpdates -> check()
            is Intent.SetDarkTheme -> {
                settings.darkTheme = intent.value
                update { it.copy(darkTheme = intent.value) }
            }
            is Intent.SetAutoUpdate -> {
                settings.autoUpdateContent = intent.value
                update { it.copy(autoUpdate = intent.value) }
            }
            is Intent.SetReminders -> {
                settings.remindersOn = intent.value
                // Any explicit reminder toggle clears an earlier denial flag.
                update { it.copy(remindersOn = intent.value, notificationsDenied = false) }
                // resync runs only after both the stored setting and the state hold the new value.
                resync()
            }
            is Intent.SetReminderTime -> {
                settings.reminderMinute = intent.minute
                update { it.copy(reminderMinute = intent.minute) }
                resync()
            }
            Intent.NotificationsDenied -> {
                // After a denial, reminders are switched off in storage and in state. The flag
                // stays true until the next SetReminders intent.
                settings.remindersOn = false
                update { it.copy(remindersOn = false, notificationsDenied = true) }
                resync()
            }
        }
    }

    // Reads the package summary from the DAO, then copies every persisted value into state. syncOn
    // and supported are true only when syncKeyCode and supportedAt are non-null.
    private fun load() = scope.launch {
        val summary = packageDao.summary()
        update {
            it.copy(
                summary = summary,
                lastCheckAt = settings.lastUpdateCheckAt,
                darkTheme = settings.darkTheme,
                autoUpdate = settings.autoUpdateContent,
                remindersOn = settings.remindersOn,
                reminderMinute = settings.reminderMinute,
                syncOn = settings.syncKeyCode != null,
                syncedAt = settings.syncedAt,
                supported = settings.supportedAt != null,
            )
        }
    }

    private fun check() = scope.launch {
        // The old message is cleared and checking is set before the suspending call, so a stale
        // result never shows during a check.
        update { it.copy(checking = true, updateMessage = null) }
        val result = checkUpdates()
        // If nothing was installed and there are failures, the first failure is shown. If nothing
        // was installed and nothing failed, an up-to-date text built from the last download is
        // shown. Otherwise the message lists the subject titles of the installed packages.
        val message = when {
            result.installedPackageIds.isEmpty() ->
                if (result.failures.isNotEmpty()) {
                    result.failures.first()
                } else {
                    val latest = packageDao.lastDownload()
                    ContentSummaryText.upToDate(
                        lastDownload = latest?.at?.let(ContentSummaryText::localDateTime),
                        subjects = latest?.subjects ?: emptyList(),
                        today = ContentSummaryText.localDate(nowMillis()),
                    )
                }
            else -> ContentSummaryText.updated(packageDao.subjectTitlesOf(result.installedPackageIds))
        }
        update { it.copy(checking = false, updateMessage = message) }
        // Reloads so that the summary and lastCheckAt reflect what the check just did.
        load()
    }
}
