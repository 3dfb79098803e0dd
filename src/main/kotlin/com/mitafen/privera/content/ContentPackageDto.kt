package com.mitafen.privera.content

import kotlinx.serialization.Serializable

/**
 * On-the-wire shape of a content package — manifest + entity arrays.
 */
@Serializable
data class ContentPackageDto(
    val manifest: ManifestDto,
    val subjects: List<SubjectDto> = emptyList(),
    val articles: List<ArticleDto> = emptyList(),
)
