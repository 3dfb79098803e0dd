package com.mitafen.privera.core.appconfig

/**
 * Runtime platform with its config key: android / ios / desktop / web.
 */
enum class AppPlatform(val key: String) {
    /**
     * Each constant carries its key string separately from the enum name.
     */
    Android("android"),
    Ios("ios"),
    Desktop("desktop"),
    Web("web"),
}
