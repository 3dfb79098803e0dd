package com.mitafen.privera.feature.protein.presentation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.withSymbols
import com.mitafen.privera.core.protein.ProteinBlock
import com.mitafen.privera.core.protein.Strand

// Один блок белка: строка текста, выровненные цепочки или таблица триплетов.

// высота ряда таблицы триплетов — подписи и ячейки выравниваются по ней
private val ROW = 26.dp
// ширина подписи цепочки
private val NAME = 76.dp

@Composable
fun ProteinBlockView(block: ProteinBlock, current: Boolean, font: FontFamily) {
    val spacing = PriveraTheme.spacing
    val scheme = MaterialTheme.colorScheme
    val accent = PriveraTheme.colors.biology.content
    // The current block uses the accent for all its text; marks use the accent in every block.
    val ink = if (current) accent else scheme.onSurface
    val pad = Modifier.padding(horizontal = spacing.l, vertical = 6.dp)
    when (block) {
        is ProteinBlock.Line ->
            Text(
                text = withSymbols(AnnotatedString(glued(block.text)), font, "′″∪→"),
                color = ink,
                style = MaterialTheme.typography.bodyMedium,
                modifier = pad,
            )

        is ProteinBlock.Strands ->
            // Единый скролл: все цепочки ездят вместе одним жестом по горизонтали. Подпись
            // фиксированной ширины задаёт общий сдвиг, так что позиции символов совпадают.
            Column(
                modifier = pad.horizontalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                block.strands.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The fixed label width and the mono style together make character n of
                        // every strand start at the same x, which keeps strands aligned under one
                        // scroll.
                        Label(s.name, Modifier.width(NAME))
                        Text(
                            text = marked(s, accent),
                            color = ink,
                            maxLines = 1,
                            style = PriveraTheme.text.mono,
                        )
                    }
                }
            }

        is ProteinBlock.Triplets ->
            // Таблица: слева колонка подписей рядов, затем по колонке на каждую позицию;
            // всё прокручивается вместе по горизонтали.
            Row(
                modifier = pad.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(spacing.m),
                verticalAlignment = Alignment.Top,
            ) {
                // Подписи рядов — той же высоты ROW, что и ячейки.
                Column {
                    block.rows.forEach { (label, _) ->
                        Box(Modifier.height(ROW), contentAlignment = Alignment.CenterStart) {
                            // Labels get the font only here, so symbols in row labels are styled
                            // while strand names stay plain.
                            Label(label, font = font)
                        }
                    }
                }
                // Число колонок берётся по первому ряду.
                val cols = block.rows.first().second.size
                // The column count comes from the first row, so rows must not be empty and every
                // row needs at least that many cells, or cells[c] fails.
                repeat(cols) { c ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        block.rows.forEach { (_, cells) ->
                            val cell = cells[c]
                            // Each position is its own Column, so only the fixed ROW height keeps
                            // a cell level with its row label and with cells in other columns.
                            Box(Modifier.height(ROW), contentAlignment = Alignment.Center) {
                                // «стоп» показывается приглушённым цветом.
                                Text(
                                    text = cell,
                                    color = if (cell == "стоп") PriveraTheme.colors.muted else ink,
                                    maxLines = 1,
                                    style = PriveraTheme.text.mono,
                                )
                            }
                        }
                    }
                }
            }
    }
}

// Подпись ряда: приглушённая, в одну строку; со шрифтом символы ′″∪→ оформляются через withSymbols.
@Composable
private fun Label(
    text: String,
    modifier: Modifier = Modifier,
    font: androidx.compose.ui.text.font.FontFamily? = null,
) =
    Text(
        text = if (font == null) AnnotatedString(text) else withSymbols(AnnotatedString(text), font, "′″∪→"),
        color = PriveraTheme.colors.muted,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall,
        modifier = modifier,
    )

// Текст цепочки с подсвеченными отметками: жирный цвет акцента на полупрозрачном фоне того же цвета.
private fun marked(s: Strand, accent: Color): AnnotatedString = buildAnnotatedString {
    // The text is appended first because the style offsets index into this string.
    append(s.text)
    val style = SpanStyle(accent, fontWeight = FontWeight.Bold, background = accent.copy(alpha = 0.14f))
    // Mark ranges are inclusive and relative to s.offset, so the end gets +1; offset 2 with range
    // 0..2 styles characters 2–4 (end 5). Each shifted range must fit inside s.text.
    s.marks.forEach { r -> addStyle(style, s.offset + r.first, s.offset + r.last + 1) }
}
