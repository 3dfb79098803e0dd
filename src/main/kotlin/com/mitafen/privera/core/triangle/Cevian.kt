package com.mitafen.privera.core.triangle

/** Which cevians are drawn from each vertex: the altitudes, the medians, or the angle bisectors. */
enum class Cevian {
    HEIGHTS,
    MEDIANS,
    BISECTORS,
}
