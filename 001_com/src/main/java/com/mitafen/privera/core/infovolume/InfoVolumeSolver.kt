package com.mitafen.privera.core.infovolume

import com.mitafen.privera.core.stats.plural

/**
 * Forms two and three are both «бит»; only the second form differs.
 */
fun unitBits(n: Long): String = plural(n, "бит", "бита", "бит")
