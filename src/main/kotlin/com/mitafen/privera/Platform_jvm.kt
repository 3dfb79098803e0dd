package com.mitafen.privera

/**
 * Returns the JVM platform implementation.
 */
fun platform(): Platform = JvmPlatform()
