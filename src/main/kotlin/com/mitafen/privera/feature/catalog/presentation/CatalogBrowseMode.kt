package com.mitafen.privera.feature.catalog.presentation

/**
 * Як знайти потрібний урок. Перемикач над списком предметів: «за класом», «за темами»,
 * «за ДПА», «до повторення» (SRS) та «робота над помилками».
 */
enum class CatalogBrowseMode {
    /**
     * Reordering these constants changes their ordinal values and entries order, so anything keyed
     * on them shifts.
     */
    BY_GRADE,
    BY_SECTION,
    BY_EXAM,

    /** Картки SRS, строк яких настав. */
    BY_REVIEW,

    /** Уроки з останніми помилками в квізі («Робота над помилками»). */
    BY_MISTAKES,
}
