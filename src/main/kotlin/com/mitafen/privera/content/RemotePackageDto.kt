/*
 * Entry in the remote index; every field is required when decoding.
 */
package com.mitafen.privera.content

import kotlinx.serialization.Serializable

@Serializable
internal data class RemotePackageDto(
    val id: String,
    val subject: String,
    val version: Int,
    val checksum: String,
    val url: String,
)
