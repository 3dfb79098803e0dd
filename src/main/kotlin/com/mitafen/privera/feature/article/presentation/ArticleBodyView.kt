package com.mitafen.privera.feature.article.presentation

/** Приватный «хост» ссылки на статью: article.invalid/<id>. */
const val ARTICLE_LINK_HOST = "https://article.invalid/"

/** Приватный «хост»: ссылка вида quiz.invalid/article/<id> = «начать тест». */
const val QUIZ_LINK_HOST = "https://quiz.invalid/"
const val START_QUIZ_PATH = "article/"

/** Хост ссылки на лабораторию: lab.invalid/<id>. */
const val LAB_LINK_HOST = "https://lab.invalid/"

/** Хост ссылки на отчёт. */
const val REPORT_LINK_HOST = "https://report.invalid/"

/** Подстраница выбора: quiz.invalid/choose/<число>. */
const val CHOOSE_PATH = "choose/"

/**
 * Разбирает внутреннюю ссылку документа. Позиция прокрутки берётся из фрагмента «#y=N»
 * (отрицательная обрезается до 0, без фрагмента — 0). Пустой id или чужая ссылка дают null.
 */
fun parseDocumentLink(url: String): DocumentLink? {
    // Drop the fragment first so "#y=N" never ends up inside the parsed id.
    val base = url.substringBefore('#')
    // "#y=120" gives 120, "#y=-5" gives 0, and "#y=abc" or no fragment gives 0.
    val scrollY = url.substringAfter("#y=", "").toIntOrNull()?.coerceAtLeast(0) ?: 0
    return when {
        base.startsWith(ARTICLE_LINK_HOST) ->
            base.removePrefix(ARTICLE_LINK_HOST)
                .takeIf { it.isNotBlank() }
                ?.let { DocumentLink.Article(it, scrollY) }
        base.startsWith("$QUIZ_LINK_HOST$START_QUIZ_PATH") ->
            base.removePrefix("$QUIZ_LINK_HOST$START_QUIZ_PATH")
                .takeIf { it.isNotBlank() }
                ?.let { DocumentLink.StartQuiz(it, scrollY) }
        base.startsWith(LAB_LINK_HOST) ->
            base.removePrefix(LAB_LINK_HOST)
                .takeIf { it.isNotBlank() }
                ?.let { DocumentLink.Lab(it, scrollY) }
        base == REPORT_LINK_HOST -> DocumentLink.Report(scrollY)
        // The scroll fragment is ignored here. "choose/3" gives Choose(3), while an empty or
        // non-numeric tail gives null.
        base.startsWith("$QUIZ_LINK_HOST$CHOOSE_PATH") ->
            base.removePrefix("$QUIZ_LINK_HOST$CHOOSE_PATH")
                .toIntOrNull()
                ?.let { DocumentLink.Choose(it) }
        else -> null
    }
}
