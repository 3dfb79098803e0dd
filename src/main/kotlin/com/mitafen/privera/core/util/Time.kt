/*
 * Current wall-clock time as milliseconds since the Unix epoch, read from the system clock.
 */
package com.mitafen.privera.core.util

import kotlin.time.Clock

fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
