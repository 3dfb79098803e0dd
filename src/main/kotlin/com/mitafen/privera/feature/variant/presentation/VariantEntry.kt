/*
 * Builds the mock-exam entry card for one subject and exam pair, plus an optional second card that
 * points at a draft attempt. The exam format, the draft taken from injected storage, the last
 * recorded attempt from the history DAO and a clock value are all handed to VariantEntryText.of,
 * which supplies every line of text shown. The clock only advances while a draft is unfinished and
 * before its deadline, so the countdown text refreshes once a second and then stops. Both cards
 * only forward taps to the caller's callbacks.
 */
package com.mitafen.privera.feature.variant.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.db.VariantHistoryDao
import com.mitafen.privera.core.exam.ExamFormats
import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.core.exam.VariantStorage
import com.mitafen.privera.core.util.nowMillis
import com.mitafen.privera.designsystem.components.Chevron
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.icons.arrowForwardIcon

import kotlinx.coroutines.delay

import org.koin.compose.koinInject

/**
 * The mock-exam entry card. It reads the variant draft through [VariantStorage]
 * and the last attempt through [VariantHistoryDao] on its own, so the caller holds
 * no state. Renders nothing when the subject/exam pair has no known exam format.
 */
@Composable
internal fun VariantEntry(
    subject: String,
    exam: String,
    onOpen: () -> Unit,
    onOpenOther: (String, String) -> Unit,
) {
    // Returning here means none of the injections, the history query or the ticking effect below
    // run for a pair without a format.
    val format = ExamFormats.of(subject, exam) ?: return

    val storage = koinInject<VariantStorage>()
    // The draft is read once per subject and exam pair and cached, so a later change to
    // storage.live is picked up only when the pair changes or the card re-enters composition.
    val live = remember(subject, exam) { storage.live }
    val history = koinInject<VariantHistoryDao>()
    // The producer restarts when subject or exam changes and starts from null, so the first frames
    // render as though there were no previous attempt.
    val last by produceState<VariantRecord?>(initialValue = null, subject, exam) {
        // Any exception from the lookup is turned into null, so a failed query renders the same as
        // having no recorded attempt.
        value = runCatching { history.last(subject, exam) }.getOrNull()
    }

    // Drives the countdown; ticks once a second only while the draft is running.
    var now by remember { mutableLongStateOf(nowMillis()) }
    // Keyed on the cached draft, so the loop restarts whenever a different draft is cached.
    LaunchedEffect(live) {
        // Refreshing the clock before the loop keeps the text from using a time captured at first
        // composition.
        now = nowMillis()
        // For example, with 2.5 seconds left the loop ticks three times and then stops, leaving
        // now just past the deadline. It never ticks when there is no draft or when the draft is
        // already finished.
        while (live != null && live.finishedAt == null && now < live.deadline) {
            delay(1_000L)
            now = nowMillis()
        }
    }

    // This is recomputed on every recomposition, so each tick of now re-derives the headline and
    // supporting text.
    val lines = VariantEntryText.of(format, live, last, now)

    val colorScheme = MaterialTheme.colorScheme
    val spacing = PriveraTheme.spacing

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.s),
    ) {
        // The primary card.
        Surface(
            onClick = onOpen,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = colorScheme.primary,
            contentColor = colorScheme.onPrimary,
        ) {
            Row(
                modifier = Modifier.padding(
                    start = spacing.xl, top = spacing.l, end = spacing.l, bottom = spacing.l,
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.m),
            ) {
                // Weight 1 gives the text column all the width left beside the fixed-size circle,
                // so long text wraps instead of pushing the arrow out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(spacing.xs),
                ) {
                    SectionLabel(
                        format.exam,
                        color = colorScheme.onPrimary.copy(alpha = 0.8f),
                    )
                    Text(
                        text = lines.headline,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontWeight = FontWeight.ExtraBold,
                        ),
                    )
                    // The monospace style keeps the supporting line at a constant width as its
                    // digits change.
                    Text(
                        text = lines.supporting,
                        color = colorScheme.onPrimary.copy(alpha = 0.85f),
                        style = PriveraTheme.text.mono,
                    )
                }
                // A circle in the card's content color holding an arrow in the card's color.
                Box(
                    modifier = Modifier
                        .size(spacing.touch + spacing.xs)
                        .background(colorScheme.onPrimary, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = arrowForwardIcon,
                        contentDescription = null, // the card text carries the meaning
                        modifier = Modifier.size(20.dp),
                        tint = colorScheme.primary,
                    )
                }
            }
        }

        // The secondary card: shown only beside a draft when the text offers another
        // attempt; it opens the draft's own subject and exam.
        if (live != null && lines.other != null) {
            // The draft's own subject and exam are passed to the callback, and these can differ
            // from the pair this card was built for.
            Surface(
                onClick = { onOpenOther(live.subject, live.exam) },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = PriveraTheme.colors.card,
                border = BorderStroke(1.dp, PriveraTheme.colors.hairline),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = spacing.l, vertical = spacing.m),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacing.m),
                ) {
                    // Weight 1 lets the text wrap while keeping the chevron pinned to the end of
                    // the row.
                    Text(
                        text = lines.other,
                        modifier = Modifier.weight(1f),
                        color = colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Chevron(colorScheme.primary)
                }
            }
        }
    }
}
