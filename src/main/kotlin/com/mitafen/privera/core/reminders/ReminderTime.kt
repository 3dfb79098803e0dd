package com.mitafen.privera.core.reminders

/**
 * Formats minutes since midnight as zero-padded HH:mm, e.g. 545 gives 09:05.
 */
fun reminderTimeLabel(minute: Int): String =
    "${(minute / 60).toString().padStart(2, '0')}:${(minute % 60).toString().padStart(2, '0')}"
