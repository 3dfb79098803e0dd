/*
 * Shows the variant history for one subject by collecting VariantHistoryStore state with lifecycle
 * awareness and dispatching a single Load intent when the screen enters composition. While loading
 * it draws nothing under the header; with no records it shows an empty note; otherwise it shows
 * ChartCard and then RecordList. Both read the same State and one TimeZone, so the dates in the
 * chart, the summary and each row's meta agree. RecordList keeps its own set of expanded rows, and
 * each RecordRow reveals TaskCells and the loss text only while expanded. All wording of titles,
 * meta, summary and losses comes from VariantHistoryText.
 */
package com.mitafen.privera.feature.variant.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.exam.TaskScore
import com.mitafen.privera.core.exam.VariantRecord
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.Chevron
import com.mitafen.privera.designsystem.components.EmptyNote
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel
import kotlinx.datetime.TimeZone

/**
 * Every variant taken for a subject: the whole-paper score chart, then every
 * record with its per-task cells.
 */
@Composable
fun VariantHistoryScreen(store: VariantHistoryStore, navController: NavController) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // backgrounded screen does not keep reading the store.
    val state by store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing
    val subjectColors = PriveraTheme.colors.subject(state.subject)
    // The zone is resolved once and kept across recompositions, so every date on the screen uses
    // the same zone even if the system default changes mid-session.
    val zone = remember { TimeZone.currentSystemDefault() }

    // The Unit key makes Load run once per entry into composition, not on every recomposition; it
    // runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { store.dispatch(VariantHistoryContract.Intent.Load) }

    // Empty parts are filtered before joining, so subjectTitle "A" with an empty exam gives "A"
    // rather than "A · ", and both present give "A · B".
    Scaffold(
        topBar = {
            NotebookHeader(
                overline = "История вариантов",
                title = listOf(state.subjectTitle, state.exam)
                    .filter { it.isNotEmpty() }
                    .joinToString(" · "),
                overlineColor = subjectColors.content,
                navigation = { BackButton { navController.popBackStack() } },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.gutter, vertical = spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The content is capped at 560.dp and centred by the parent column, so it stays narrow
            // on wide screens.
            val content = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()

            when {
                // Nothing is drawn while loading, so the empty note cannot flash before the
                // records arrive.
                state.loading -> Unit
                state.records.isEmpty() -> EmptyNote(
                    title = "Вариантов ещё нет",
                    body = "Решите вариант целиком — здесь появятся его баллы и график.",
                    modifier = content,
                )
                else -> Column(
                    modifier = content,
                    verticalArrangement = Arrangement.spacedBy(spacing.section),
                ) {
                    ChartCard(state, zone)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(spacing.s),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        SectionLabel("Все варианты")
                        RecordList(state, zone)
                    }
                }
            }
        }
    }
}

/** The whole-paper score chart with its summary and notes. */
@Composable
private fun ChartCard(state: VariantHistoryContract.State, zone: TimeZone) {
    val spacing = PriveraTheme.spacing
    val subjectColors = PriveraTheme.colors.subject(state.subject)
    val chart = state.chart
    val format = state.format
    // Mark thresholds are in the format's points — offered only when every charted record has the same maximum.
    val target = state.target
    // The format must be non-null and every charted maximum must match its max. For example,
    // format max 100 with chart maxima 100 and 100 keeps the marks, while one chart entry with max
    // 80 drops them. An empty chart passes `all`, so the marks are kept.
    val marks = format
        ?.takeIf { fmt -> chart.all { it.max == fmt.max } }
        ?.marks.orEmpty()

    CardGroup {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spacing.l),
            verticalArrangement = Arrangement.spacedBy(spacing.m),
        ) {
            SectionLabel(
                text = "Балл по датам",
                color = subjectColors.content,
            )
            ScoreChart(
                records = chart,
                target = target,
                marks = marks,
                colors = subjectColors,
                zone = zone,
            )
            Text(
                text = VariantHistoryText.summary(state.records, zone),
                style = MaterialTheme.typography.bodyMedium,
            )
            // listOfNotNull drops every sentence whose condition fails. The last one appears only
            // when the chart holds fewer records than the full list, e.g. a chart of 10 out of 14
            // records.
            val notes = listOfNotNull(
                target?.let { "Пунктир — цель плана подготовки, $it." },
                "Пороги отметок — тонким пунктиром.".takeIf { marks.isNotEmpty() },
                "На графике последние ${chart.size} из ${state.records.size}."
                    .takeIf { state.records.size > chart.size },
            )
            // With no target, no marks and a chart that covers every record, the notes line is
            // left out entirely.
            if (notes.isNotEmpty()) {
                Text(
                    text = notes.joinToString(" "),
                    color = PriveraTheme.colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * One card with divided rows. Tapping a row that has task scores opens the
 * task-by-task breakdown right there.
 */
@Composable
private fun RecordList(state: VariantHistoryContract.State, zone: TimeZone) {
    // Expansion is keyed by finishedAt, so two records with the same finishedAt open and close
    // together. The list lives only as long as this composition, because it uses remember and not
    // a saveable state.
    val expanded = remember { mutableStateListOf<Long>() }
    val anyExpandable = state.records.any { it.tasks.isNotEmpty() }
    CardGroup {
        state.records.forEachIndexed { index, record ->
            if (index > 0) GroupDivider()
            // Each row is compared with the record after it in the list, so the last row has no
            // change label.
            val previous = state.records.getOrNull(index + 1)
            val isExpanded = record.finishedAt in expanded
            // The change is computed only when both maxima are equal. For example, 62/100 after
            // 58/100 gives +4, while 62/100 after 58/80 gives null and shows no label.
            RecordRow(
                record = record,
                change = previous
                    ?.takeIf { it.max == record.max }
                    ?.let { record.points - it.points },
                title = VariantHistoryText.title(record, state.format),
                meta = VariantHistoryText.meta(record, zone),
                expanded = isExpanded,
                // A group with at least one expandable row draws the trailing 20.dp
                // affordance slot on every row (chevron on these, empty on the rest).
                expandableGroup = anyExpandable,
                onToggle = if (record.tasks.isEmpty()) null else remember(isExpanded, record) {
                    {
                        // The lambda is remembered with isExpanded and record as keys, so it is
                        // rebuilt whenever either changes and never toggles using a stale
                        // isExpanded.
                        if (isExpanded) expanded.remove(record.finishedAt)
                        else expanded.add(record.finishedAt)
                    }
                },
            )
        }
    }
}

/**
 * A row is the title and meta, an optional change label and the expand affordance. When expanded,
 * it adds the task cells and the loss line below.
 */
@Composable
private fun RecordRow(
    record: VariantRecord,
    change: Int?,
    title: String,
    meta: String,
    expanded: Boolean,
    expandableGroup: Boolean,
    onToggle: (() -> Unit)?,
) {
    val spacing = PriveraTheme.spacing
    // clickable comes before padding and heightIn, so the whole padded row of at least 56.dp is
    // the tap target. Rows without onToggle get no click handling at all.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onToggle != null) Modifier.clickable(onClick = onToggle)
                else Modifier,
            )
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = spacing.m),
        verticalArrangement = Arrangement.spacedBy(spacing.m),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all leftover width, which pushes the change label
            // and chevron to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.xxs),
            ) {
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = meta,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            change?.let { ChangeLabel(it) }
            // Rows without a chevron keep an empty 20.dp slot when any row in
            // the group has one.
            when {
                // The chevron turns 180 degrees between the collapsed (90) and expanded (270)
                // states.
                onToggle != null -> Row(
                    modifier = Modifier
                        .rotate(if (expanded) 270f else 90f),
                ) { Chevron() }
                expandableGroup -> Spacer(Modifier.size(20.dp))
                else -> Unit
            }
        }
        if (expanded) {
            TaskCells(record.tasks)
            // losses may return null for a record, and then no loss line is drawn.
            VariantHistoryText.losses(record)?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun ChangeLabel(change: Int) {
    val colors = PriveraTheme.colors
    // Gains use the primary colour, drops use attention and no change uses muted.
    val color = when {
        change > 0 -> MaterialTheme.colorScheme.primary
        change < 0 -> colors.attention
        else -> colors.muted
    }
    // The signed change ("+3"/"−1"/"0") carries the direction besides the
    // colour; semantics spells it out.
    Text(
        text = when {
            change > 0 -> "+$change"
            // Negative values are negated and prefixed with the Unicode minus sign, so -3 shows as
            // "−3" rather than with a hyphen.
            change < 0 -> "\u2212${-change}"
            else -> "0"
        },
        modifier = Modifier.semantics {
            // The description is written as a Russian phrase of more, fewer or the same points
            // than last time, so a screen reader does not have to read out the symbols.
            contentDescription = when {
                change > 0 -> "на $change больше прошлого"
                change < 0 -> "на ${-change} меньше прошлого"
                else -> "столько же, сколько в прошлый раз"
            }
        },
        color = color,
        style = PriveraTheme.text.mono,
    )
}

/** Every task of a record as a small cell, coloured by its outcome. */
@Composable
private fun TaskCells(tasks: List<TaskScore>) {
    val spacing = PriveraTheme.spacing
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(spacing.xs),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
    ) {
        tasks.forEach { task ->
            val (container, content) = when {
                task.points >= task.max ->
                    PriveraTheme.colors.successContainer to PriveraTheme.colors.success
                task.points == 0 ->
                    PriveraTheme.colors.attentionContainer to PriveraTheme.colors.attention
                else -> PriveraTheme.colors.well to MaterialTheme.colorScheme.onSurface
            }
            // The 44.dp minimum width keeps cells with short numbers the same size. The semantics
            // replace the two text lines with one phrase giving the task number, its points and
            // its max.
            Surface(
                modifier = Modifier
                    .widthIn(min = 44.dp)
                    .semantics {
                        contentDescription = "Задание ${task.number}: ${task.points} из ${task.max}"
                    },
                shape = MaterialTheme.shapes.extraSmall,
                color = container,
                contentColor = content,
            ) {
                Column(
                    modifier = Modifier.padding(
                        horizontal = spacing.xs,
                        vertical = spacing.xs,
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = task.number.toString(),
                        style = PriveraTheme.text.mono,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "${task.points}/${task.max}",
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
