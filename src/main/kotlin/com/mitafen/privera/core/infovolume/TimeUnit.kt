package com.mitafen.privera.core.infovolume

/** Единица времени и число секунд в ней. */
enum class TimeUnit(val title: String, val seconds: Long) {
    /**
     * A minute holds 60 seconds, so 5 мин gives 300 s.
     */
    SECONDS("с", 1L),
    MINUTES("мин", 60L)
}
