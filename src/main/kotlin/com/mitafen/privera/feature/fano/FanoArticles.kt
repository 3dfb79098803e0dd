package com.mitafen.privera.feature.fano

import com.mitafen.privera.core.fano.FanoMode

/**
 * Маппинг `article_id` → [FanoMode], специфичный для этой feature.
 */
val FANO_ARTICLES: Map<String, FanoMode> = mapOf(
  "informatics.coding.fano" to FanoMode.NEW,
)
