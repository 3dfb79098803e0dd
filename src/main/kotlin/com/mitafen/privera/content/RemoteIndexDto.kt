package com.mitafen.privera.content

import kotlinx.serialization.Serializable

/**
 * Index of remote content packages; a missing `packages` key decodes as an empty list.
 */
@Serializable
internal data class RemoteIndexDto(val packages: List<RemotePackageDto> = emptyList())
