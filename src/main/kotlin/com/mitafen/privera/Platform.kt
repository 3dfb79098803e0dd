package com.mitafen.privera

/**
 * Platform abstraction shared across targets.
 */
interface Platform {
    /**
     * Display label; the JVM version gives "JVM " followed by java.version.
     */
    val name: String
}
