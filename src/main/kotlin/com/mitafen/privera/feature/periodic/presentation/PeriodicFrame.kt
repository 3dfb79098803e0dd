package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.components.SegmentedTabs

/**
 * Раскладка таблицы и панели деталей.
 *
 * Широкое окно ([PeriodicGeometry.sideCard]): таблица слева на всю высоту,
 * панель — колонкой фиксированной ширины справа со своим скроллом.
 *
 * Узкое окно: таблица сверху, панель под ней фиксированной высоты
 * ([PeriodicGeometry.cardHeight]) со своим скроллом.
 *
 * Чипы либо закреплены над скроллом таблицы ([PeriodicGeometry.chipsFixed]),
 * либо прокручиваются вместе с ней.
 *
 * @param chips слой разделов и классов.
 * @param table поле таблицы; получает признак широкого окна.
 * @param panel блок деталей под таблицей или в колонке справа.
 */
@Composable
internal fun PeriodicFrame(
    chips: @Composable () -> Unit,
    table: @Composable (wide: Boolean) -> Unit,
    panel: (@Composable (Modifier) -> Unit)?,
    modifier: Modifier = Modifier,
) = BoxWithConstraints(modifier) {
    val wide = PeriodicGeometry.sideCard(maxWidth)
    val panelHeight = PeriodicGeometry.cardHeight(maxHeight)

    // Закреплять ли чипы над скроллом таблицы — решается по высоте окна.
    val chipsFixed = PeriodicGeometry.chipsFixed(maxHeight)

    // Общая область таблицы для обоих режимов: чипы сверху (если закреплены)
    // и вертикальный скролл, занимающий остаток высоты.
    val tableArea: @Composable (Modifier) -> Unit = { areaModifier ->
        Column(areaModifier) {
            // Exactly one of the two chip calls runs, so the chips are composed once: above the
            // scroll when fixed, inside it otherwise.
            if (chipsFixed) chips()
            // The weight gives the scroll only the height left after fixed chips, so the chips
            // stay visible while the table scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                if (!chipsFixed) chips()
                table(wide)
            }
        }
    }

    if (wide) {
        Row(Modifier.fillMaxSize()) {
            // The table takes whatever width remains after the fixed CARD_WIDTH panel; with no
            // panel it fills the row.
            tableArea(Modifier.weight(1f).fillMaxHeight())
            if (panel != null) {
                // Свой скролл у колонки панели.
                panel(
                    Modifier
                        .width(PeriodicGeometry.CARD_WIDTH)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                )
            }
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            // Weighted children are measured last, so the panel gets its full panelHeight first
            // and the table area takes the rest.
            tableArea(Modifier.weight(1f).fillMaxWidth())
            // Without a panel the table area fills the whole column.
            if (panel != null) {
                panel(
                    Modifier
                        .fillMaxWidth()
                        .height(panelHeight)
                        .verticalScroll(rememberScrollState()),
                )
            }
        }
    }
}

/**
 * Переключатель форм таблицы (короткая / длинная) сегментом.
 *
 * При масштабе шрифта больше 1.3 подписи ужимаются до «Короткая» / «Длинная».
 */
@Composable
internal fun FormTabs(
    form: TableForm,
    onForm: (TableForm) -> Unit,
) {
    val s = PriveraTheme.spacing
    // The comparison is strict: a font scale of exactly 1.3 keeps the full labels.
    val compact = LocalDensity.current.fontScale > 1.3f
    val labels = if (compact) listOf("Короткая", "Длинная") else listOf("Короткая форма", "Длинная форма")
    // Only SHORT maps to index 0; every other form selects index 1, and any index but 0 reports
    // LONG.
    SegmentedTabs(
        tabs = labels,
        selected = if (form == TableForm.SHORT) 0 else 1,
        onSelect = remember(onForm) { { index: Int -> onForm(if (index == 0) TableForm.SHORT else TableForm.LONG) } },
        modifier = Modifier.padding(start = s.gutter, top = s.m, end = s.gutter, bottom = s.xs),
    )
}
