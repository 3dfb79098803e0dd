package com.mitafen.privera.feature.variant.presentation

import com.mitafen.privera.core.exam.ExamFormat
import com.mitafen.privera.core.exam.VariantRecord

/** MVI contract for the personal variant-progress chart. */
object VariantHistoryContract {

    /**
     * The defaults describe the screen before loading: loading is true and records is empty, so
     * chart is empty too.
     */
    data class State(
        val subject: String = "",
        val exam: String = "",
        val subjectTitle: String = "",
        val format: ExamFormat? = null,
        val loading: Boolean = true,
        /** Most-recent-first. */
        val records: List<VariantRecord> = emptyList(),
        /** Target score for the subject/exam, if any. */
        val target: Int? = null,
    ) {
        /** Oldest first, so the line reads left → right over time. */
        val chart: List<VariantRecord>
            get() = records.take(CHART_LIMIT).reversed()
    }

    sealed interface Intent {
        data object Load : Intent
    }

    /**
     * Caps the chart to the 12 newest records. The entry sparkline takes the same cap, so both
     * show the same window.
     */
    const val CHART_LIMIT = 12
}
