/*
 * Renders one chemical element as a card: a header with a coloured symbol tile, a key/value fact
 * table, optional article rows and, for element numbers in ElementFactsTable.SCHOOL only, an exam
 * block with practice links. ElementCardView reads everything from the ElementCard and the passed
 * lists and keeps no state of its own. Taps are passed up through callbacks: onArticle receives an
 * article id, onExamTask a link label, and onFindElement takes no argument. PanelCard supplies the
 * outer frame and the ColumnScope that spaces the sections, and the private helpers draw single
 * rows in shared theme styles.
 */
package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.chem.ElementCard
import com.mitafen.privera.core.chem.ElementFactsTable
import com.mitafen.privera.designsystem.components.Chevron
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.periodic.ArticleLink
import com.mitafen.privera.feature.periodic.ExamTopicRow

/** Карточка элемента. Чистый render [ElementCard]. */
@Composable
fun ElementCardView(
    card: ElementCard,
    articles: List<ArticleLink>,
    onArticle: (String) -> Unit,
    exam: List<ExamTopicRow>,
    onExamTask: (String) -> Unit,
    onFindElement: () -> Unit,
    glyph: Pair<Color, Color>,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val chemistry = PriveraTheme.colors.chemistry

    // Each top-level child in this lambda is spaced by spacing.m through PanelCard's Column: the
    // header row, the fact column, each article row on its own and the exam column.
    PanelCard(modifier) {
        // Заголовок: глиф символа + название · номер + «Читается ...» + класс
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph pair is read as (background, foreground); the caller chooses the colours,
            // and nothing here derives them from the card.
            ElementGlyph(card.number, card.symbol, glyph)
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "${card.name} · ${card.number}",
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                )
                // When reading is null no line is emitted, so the text column shrinks to name and
                // class.
                card.reading?.let {
                    Text("Читается «$it»", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
                Text(
                    card.nature,
                    color = chemistry.content,
                    style = PriveraTheme.text.overline.copy(letterSpacing = 0.04.em),
                )
            }
        }

        // Таблица параметров
        Column {
            // Mass and configuration go through annotated(); the other values are wrapped in a
            // plain AnnotatedString with no spans.
            FactRow("Масса", card.mass.annotated())
            FactRow("Положение", AnnotatedString(card.position))
            // removePrefix drops the label already shown in the key column, so "Электронные слои:
            // 2, 8, 1" becomes "2, 8, 1"; if the exact prefix is absent the string is left
            // unchanged and shown in full.
            FactRow("Электронные слои", AnnotatedString(card.shells.removePrefix("Электронные слои: ")))
            // Configuration is the only row with a monospaced value and a note line under it.
            FactRow(
                "Конфигурация", card.configuration.annotated(),
                valueStyle = PriveraTheme.text.mono,
                note = card.configurationNote,
            )
            FactRow("Частицы", AnnotatedString(card.particles))
            // These three rows are skipped when their field is null, so the table has between five
            // and eight rows.
            card.electronegativity?.let { FactRow("ЭО", AnnotatedString(it.removePrefix("Электроотрицательность "))) }
            card.radius?.let { FactRow("Расчётный радиус", AnnotatedString(it.removePrefix("Расчётный радиус атома "))) }
            card.oxidation?.let { FactRow("Степени окисления", AnnotatedString(it.removePrefix("Степени окисления: "))) }
        }

        // Обзорные статьи (когда есть)
        articles.forEach { link -> ArticleRow(link.title) { onArticle(link.id) } }

        // Только для «школьных» элементов
        if (ElementFactsTable.SCHOOL.contains(card.number)) {
            // The whole exam block, including the find-element link, is shown only when the number
            // is in SCHOOL; for other elements a non-empty exam list is not drawn.
            Column(verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs)) {
                // The heading appears only when there are exam rows, while the find-element link
                // below is still shown inside the school block.
                if (exam.isNotEmpty()) SectionLabel("На экзамене", modifier = Modifier.padding(top = PriveraTheme.spacing.xs))
                exam.forEach { row ->
                    Text(row.title, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // FlowRow moves links to the next line when they do not fit the width.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.l)) {
                        // The callback gets link.label, not the visible link.text.
                        row.links.forEach { link -> LinkText(link.text) { onExamTask(link.label) } }
                    }
                }
                LinkText("Найди элемент — тренировка по таблице", onFindElement)
            }
        }
    }
}

// region Карточка

@Composable
fun PanelCard(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    val spacing = PriveraTheme.spacing
    // The caller's modifier sits on the outer Box, so the Surface's gutter and vertical padding
    // are added inside whatever size the caller sets.
    Box(modifier = modifier) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.gutter, vertical = spacing.m),
            shape = MaterialTheme.shapes.large,
            color = PriveraTheme.colors.card,
            border = BorderStroke(1.dp, PriveraTheme.colors.hairline),
        ) {
            // Content gets an 18.dp inset from the border, and its children are spaced by
            // spacing.m.
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(spacing.m),
                content = content,
            )
        }
    }
}

/**
 * Draws the number over the symbol, centred in a fixed 72.dp rounded tile; the number uses the
 * foreground colour at 75% alpha so the symbol stands out.
 */
@Composable
private fun ElementGlyph(number: Int, symbol: String, colors: Pair<Color, Color>) {
    val (background, foreground) = colors
    Column(
        modifier = Modifier
            .size(72.dp)
            .background(background, MaterialTheme.shapes.large),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            number.toString(),
            color = foreground.copy(alpha = 0.75f),
            style = PriveraTheme.text.overline.copy(letterSpacing = 0.em),
        )
        // softWrap off and maxLines 1 keep a longer symbol on one line inside the fixed tile
        // rather than breaking it.
        Text(
            symbol,
            color = foreground,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.headlineLarge,
        )
    }
}

/**
 * Draws one fact row with a divider above it, so the first row also gets a line that separates the
 * table from the header.
 */
@Composable
private fun FactRow(key: String, value: AnnotatedString, valueStyle: TextStyle = MaterialTheme.typography.bodyMedium, note: String? = null) {
    val scheme = MaterialTheme.colorScheme
    Column {
        GroupDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = PriveraTheme.spacing.s),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The fixed KeyWidth of 112.dp lines up every value at the same x offset, and
            // weight(1f) gives the value all the remaining width.
            Text(
                key,
                modifier = Modifier.width(KeyWidth),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(value, color = scheme.onSurface, style = valueStyle)
                // The note renders in muted small text directly under the value only when it is
                // non-null.
                if (note != null) {
                    Text(note, color = PriveraTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Draws a full-width article row: a "Статья" label over the title, with a chevron at the trailing
 * edge.
 */
@Composable
private fun ArticleRow(title: String, onClick: () -> Unit) {
    val chemistry = PriveraTheme.colors.chemistry
    // Passing onClick to Surface makes the whole rounded row the tap target.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = chemistry.container,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = PriveraTheme.spacing.m),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the free width and pushes the chevron to the
            // end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xxs),
            ) {
                SectionLabel("Статья", color = chemistry.content)
                Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
            }
            Chevron(chemistry.content)
        }
    }
}

/**
 * Draws a text link in the chemistry accent colour, exposed to accessibility as a button.
 */
@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the tap area includes the vertical spacing.s
    // padding.
    Text(
        text,
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = PriveraTheme.spacing.s),
        color = PriveraTheme.colors.chemistry.content,
        style = MaterialTheme.typography.labelLarge,
    )
}

// endregion

private val KeyWidth = 112.dp
