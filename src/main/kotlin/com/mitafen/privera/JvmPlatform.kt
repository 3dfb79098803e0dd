package com.mitafen.privera

/**
 * JVM implementation of [Platform].
 */
internal class JvmPlatform : Platform {
    /**
     * Read once when the instance is built; if the property were unset, the template would show
     * "JVM null".
     */
    override val name: String = "JVM ${System.getProperty("java.version")}"
}
