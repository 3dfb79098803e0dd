/*
 * Serializable pair of a reminder on/off flag and its minute value.
 */
package com.mitafen.privera.core.reminders

import kotlinx.serialization.Serializable

@Serializable
class RemindDto(val on: Boolean, val minute: Int)
