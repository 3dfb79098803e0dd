/*
 * Pairs an article id with the title displayed for it.
 */
package com.mitafen.privera.feature.periodic

data class ArticleLink(val id: String, val title: String)
