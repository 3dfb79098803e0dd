/*
 * Holds five manifest fields that kotlinx.serialization can encode and decode.
 */
package com.mitafen.privera.content

import kotlinx.serialization.Serializable

@Serializable
data class ManifestDto(
    val id: String,
    val subject: String,
    val version: Int,
    val checksum: String,
    val articleCount: Int
)
