package com.mitafen.privera.core.exam

/** Человеческое время по числу минут: '3 ч 55 мин', '1 ч', '40 мин'. */
fun durationText(minutes: Int): String {
    // 235 minutes: h = 3, m = 55.
    val h = minutes / 60
    val m = minutes % 60
    return when {
        // Checked first, so 0 minutes gives "0 мин".
        h == 0 -> "$m мин"
        m == 0 -> "$h ч"
        else -> "$h ч $m мин"
    }
}
