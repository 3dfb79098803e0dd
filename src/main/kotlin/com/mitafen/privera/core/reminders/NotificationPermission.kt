package com.mitafen.privera.core.reminders

/** Разрешение на уведомления. */
interface NotificationPermission {
    /** Поддерживается ли проверка прав на этой платформе. */
    val supported: Boolean

    /**
     * The outcome is passed to onResult rather than returned from request.
     */
    fun request(onResult: (Boolean) -> Unit)

    /** Открыть системные настройки. */
    fun openSystemSettings()
}
