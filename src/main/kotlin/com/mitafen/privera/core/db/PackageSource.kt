/*
 * Enumerates the two package origins, bundled and downloaded.
 */
package com.mitafen.privera.core.db

enum class PackageSource { BUNDLED, DOWNLOADED }
