package com.mitafen.privera.core.reminders

import androidx.compose.runtime.Composable

/**
 * JVM: здесь заглушка без поддержки разрешений.
 */
@Composable
fun rememberNotificationPermission(): NotificationPermission = UnsupportedNotificationPermission
