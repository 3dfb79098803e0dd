/*
 * Holds form entries as strings that default to empty, plus enum choices for time, speed and
 * volume units and the relation.
 */
package com.mitafen.privera.core.infovolume

/**
 * Numeric entries are kept as unparsed text.
 */
data class InfoInput(
    val count: String = "",
    val width: String = "",
    val height: String = "",
    val rate: String = "",
    val depth: String = "",
    val power: String = "",
    val time: String = "",
    val timeUnit: TimeUnit = TimeUnit.SECONDS,
    val channels: String = "",
    val speed: String = "",
    val speedUnit: SpeedUnit = SpeedUnit.BITS,
    val length: String = "",
    val extra: String = "",
    val volume: String = "",
    val volumeUnit: InfoUnit = InfoUnit.KB,
    val relation: Relation = Relation.EXACT,
)
