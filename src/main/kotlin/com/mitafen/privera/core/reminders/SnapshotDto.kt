/*
 * Serializable snapshot of reminder settings, day entries and plans, tagged with integer v and
 * long at.
 */
package com.mitafen.privera.core.reminders

import kotlinx.serialization.Serializable

/**
 * Input lacking plans still decodes, because plans defaults to an empty list.
 */
@Serializable
internal class SnapshotDto(
    val v: Int,
    val at: Long,
    val remind: RemindDto,
    val days: List<DayDto>,
    val plans: List<PlanDto> = emptyList(),
)
