package com.mitafen.privera.core.content

/** What one [ContentUpdater.check] did: the packages it installed and why others failed. */
data class UpdateResult(
    val installedPackageIds: List<String> = emptyList(),
    val failures: List<String> = emptyList(),
)
