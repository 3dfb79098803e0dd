package com.mitafen.privera.core.reminders

/**
 * Plain reminder on/off flag with a minute value, matching RemindDto's fields.
 */
data class ReminderSettings(val on: Boolean, val minute: Int)
