package com.mitafen.privera.core.db

import com.mitafen.privera.core.util.nowMillis

/**
 * Clock used to stamp progress writes, as a reference to [nowMillis].
 */
private val NowMillis: () -> Long = ::nowMillis
