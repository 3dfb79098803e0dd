package com.mitafen.privera.feature.variant.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.db.VariantHistoryDao
import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.designsystem.components.EntryCard

import kotlinx.datetime.TimeZone

import org.koin.compose.koinInject

/**
 * Entry card for a subject/exam combo with a mini sparkline of recent variant
 * scores read from [VariantHistoryDao]. Opens the full history on tap. Renders
 * nothing when [VariantHistoryText.entry] yields no lines.
 */
@Composable
fun VariantHistoryEntry(
    subject: String,
    exam: String,
    onOpen: () -> Unit,
) {
    val history: VariantHistoryDao = koinInject()
    // A failed lookup falls back to an empty history.
    val records by produceState(initialValue = emptyList<VariantRecord>(), subject, exam) {
        value = try {
            history.of(subject, exam)
        } catch (_: Throwable) {
            emptyList()
        }
    }
    // The zone is read once and kept while this stays in composition, so a later change of system
    // zone is not picked up.
    val zone = remember { TimeZone.currentSystemDefault() }
    // Null lines end composition here, so neither the card nor the sparkline is emitted.
    val lines = VariantHistoryText.entry(records, zone) ?: return

    val colors = PriveraTheme.colors.subject(subject)
    EntryCard(
        eyebrow = "История вариантов",
        title = lines.title,
        supporting = lines.supporting,
        onClick = onOpen,
        accentColor = colors.content,
    ) {
        // This is the same window as State.chart: take the newest CHART_LIMIT records from the
        // most-recent-first list, then reverse them so the oldest sits on the left.
        ScoreSparkline(records.take(VariantHistoryContract.CHART_LIMIT).reversed(), colors)
    }
}
