package com.mitafen.privera.core.db

/** Size of the «Недавние» bucket. */
private const val RECENT_LIMIT = 30L
