/*
 * Exposes the application's version as compile-time constants.
 */
package com.mitafen.privera

/**
 * Версия приложения.
 */
object BuildConfig {
    const val APP_VERSION = "1.2.0"
    /**
     * Integer version, separate from the dotted APP_VERSION string.
     */
    const val CODE_VERSION = 20
}
