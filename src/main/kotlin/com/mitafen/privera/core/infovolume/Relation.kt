package com.mitafen.privera.core.infovolume

/** Точность значения в условии: «ровно», «не меньше», «не больше». */
enum class Relation(val title: String) {
    /**
     * Declared order puts AT_MOST before AT_LEAST, unlike the doc's listing.
     */
    EXACT("Ровно"),
    AT_MOST("Не больше"),
    AT_LEAST("Не меньше")
}
