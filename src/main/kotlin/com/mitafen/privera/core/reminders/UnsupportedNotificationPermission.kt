package com.mitafen.privera.core.reminders

/** Notification permission that is never supported; requests always report false. */
internal object UnsupportedNotificationPermission : NotificationPermission {
    override val supported: Boolean = false
    /**
     * The callback runs synchronously, before request returns; callers must handle an immediate
     * result.
     */
    override fun request(onResult: (Boolean) -> Unit) = onResult(false)
    override fun openSystemSettings() = Unit
}
