/*
 * Pairs an article id and title with its subject and section slugs.
 */
package com.mitafen.privera.core.model

data class RecentArticle(
    val id: String,
    val title: String,
    val subjectSlug: String,
    val sectionSlug: String,
)
