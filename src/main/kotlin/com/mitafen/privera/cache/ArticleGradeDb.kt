package com.mitafen.privera.cache

/** Оценка статьи в кэше. */
data class ArticleGradeDb(val articleId: String, val grade: Long)
