package com.mitafen.privera.feature.sync.presentation

import com.mitafen.privera.core.sync.SyncStatus
import com.mitafen.privera.core.util.nowMillis
import com.mitafen.privera.feature.settings.presentation.ContentSummaryText

/**
 * Text formatting for the Sync section: maps a [SyncStatus] (and the last-sync
 * time) to the copy shown to the user.
 *
 * It borrows the shared relative date naming ([ContentSummaryText.localDate] /
 * [ContentSummaryText.day]) so the phrasing stays consistent with Settings.
 */
object SyncText {

    /** The short description of the sync state. */
    fun brief(on: Boolean, syncedAt: Long?): String = when {
        // When off, this advertises the feature rather than stating it is off.
        !on -> "Прогресс на всех ваших устройствах"
        syncedAt == null -> "Включена"
        else -> "Включена · ${moment(syncedAt)}"
    }

    /** The status line on the Sync screen. [syncedAt] is epoch-millis of the last sync. */
    fun status(status: SyncStatus, syncedAt: Long?): String = when (status) {
        // With no else branch, each new SyncStatus needs its own text here.
        SyncStatus.Off -> "Выключена"
        SyncStatus.Running -> "Синхронизируем…"
        // Without a sync time, Idle shows the same wording as brief.
        SyncStatus.Idle ->
            if (syncedAt != null) "Синхронизировано ${moment(syncedAt)}"
            else "Включена"
        SyncStatus.Offline -> "Нет связи с сервером. Прогресс на устройстве цел, попробуем позже."
        SyncStatus.NeedsUpdate -> "Копию записала более новая версия приложения. Обновите приложение."
        SyncStatus.BadKey -> "Этот код не подходит к копии на сервере. Подключитесь заново."
        SyncStatus.CopyDeleted -> "Копию удалили с другого устройства. Прогресс здесь остался."
    }

    private fun moment(millis: Long): String {
        val local = ContentSummaryText.localDateTime(millis)
        // The day is named relative to today's local date, read on each call.
        val day = ContentSummaryText.day(local.date, ContentSummaryText.localDate(nowMillis()))
        // Zero-padded: 9:05 shows as "09:05", not "9:5".
        val hh = local.hour.toString().padStart(2, '0')
        val mm = local.minute.toString().padStart(2, '0')
        return "$day в $hh:$mm"
    }
}
