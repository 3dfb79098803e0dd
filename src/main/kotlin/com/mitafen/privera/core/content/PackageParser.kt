/*
 * Decodes package JSON into ContentPackageDto and rejects malformed input or inconsistent
 * manifests.
 */
package com.mitafen.privera.core.content

import com.mitafen.privera.content.ContentPackageDto

import kotlinx.serialization.json.Json

/** Разбирает контентный пакет. */
object PackageParser {

    private val json = Json {
        // Extra fields in the JSON are skipped rather than failing the decode.
        ignoreUnknownKeys = true
        // Strict syntax is required, so non-standard JSON is rejected.
        isLenient = false
    }

    /** @throws ContentFormatException при нарушении структуры или согласованности. */
    fun parse(text: String): ContentPackageDto {
        val dto = try {
            json.decodeFromString(ContentPackageDto.serializer(), text)
        } catch (e: Exception) {
            // Every decode error surfaces as ContentFormatException, keeping the cause.
            throw ContentFormatException("Пакет контента не разобрался: ${e.message}", e)
        }
        // For example, a manifest promising 12 articles with 11 in the file throws.
        if (dto.manifest.articleCount != dto.articles.size) {
            throw ContentFormatException(
                "Пакет ${dto.manifest.id}: манифест обещает ${dto.manifest.articleCount} " +
                    "статей, в файле ${dto.articles.size}")
        }
        return dto
    }
}
