package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Геометрія таблиці — чиста математика розмірів. */
object PeriodicGeometry {

    /** Вузька колонка номера періоду перед сіткою груп. */
    val PERIOD_COLUMN = 16.dp

    /** Ширина клітини VIII групи в одиницях (…/9.2). */
    const val VIII_WIDTH = 2.2f

    /** Фіксована ширина бічної картки вибраного елемента. */
    val CARD_WIDTH = 340.dp
    /** Внутрішній відступ сітки таблиці. */
    val TABLE_PADDING = 8.dp
    /** Ширина, з якої картка стоїть ПОРУЧ із сіткою (інакше — над нею). */
    val SIDE_CARD_FROM = 840.dp

    /** Базова ширина клітини довгої форми. */
    private val LONG_CELL = 36.dp

    /** Ширина клітини довгої форми з виведеною атомною масою. */
    private val LONG_CELL_WITH_MASS = 44.dp

    /** Частка висоти екрана під картку. */
    const val CARD_SHARE = 0.42f

    /** Висота рядка фільтрів. */
    val CHIPS_HEIGHT = 120.dp

    /** З якої висоти екрана рядок фільтрів стоїть фіксовано. */
    val FIXED_CHIPS_FROM = 520.dp

    /** Чи вміщається картка поруч із сіткою. */
    fun sideCard(screenWidth: Dp): Boolean = screenWidth >= SIDE_CARD_FROM

    /** Ширина сітки поруч із бічною карткою. */
    fun tableBesideCard(screenWidth: Dp): Dp = screenWidth - CARD_WIDTH - TABLE_PADDING

    /** Одиниця (…/9.2) з ширини сітки. */
    fun unit(tableWidth: Dp): Dp = (tableWidth - PERIOD_COLUMN) / 9.2f

    /** Ширина однієї з трьох клітин VIII групи. */
    fun triadCell(tableWidth: Dp): Dp = unit(tableWidth) * VIII_WIDTH / 3

    /** Ширина клітини f-ряду: 14 клітин на ширину сітки без колонки періоду. */
    fun fRowCell(tableWidth: Dp): Dp = (tableWidth - PERIOD_COLUMN) / 14

    /** Помножує базовий розмір на системне масштабування шрифту (не менше 1). */
    fun scaled(size: Dp, fontScale: Float): Dp = size * fontScale.coerceAtLeast(1f)

    /** Ширина клітини довгої форми. */
    fun longCellWidth(showMass: Boolean, fontScale: Float): Dp =
        scaled(if (showMass) LONG_CELL_WITH_MASS else LONG_CELL, fontScale)

    /** Висота картки — частка висоти екрана. */
    fun cardHeight(screenHeight: Dp): Dp = screenHeight * CARD_SHARE

    /** Чи стоїть рядок фільтрів фіксовано. */
    fun chipsFixed(screenHeight: Dp): Boolean = screenHeight >= FIXED_CHIPS_FROM

    /** Висота, що лишається сітці після картки і (за фіксованих фільтрів) рядка фільтрів. */
    fun tableArea(screenHeight: Dp): Dp {
        // The filter row takes height from the grid only when it is fixed, from 520dp of screen
        // height. Below that, no height is reserved for it.
        val chips = if (chipsFixed(screenHeight)) CHIPS_HEIGHT else 0.dp
        // Example: 800dp gives 800 − 336 (card, 0.42) − 120 = 344dp, and 500dp gives 500 − 210 − 0
        // = 290dp. The result is never negative for a non-negative height; at the 520dp threshold
        // it is still 181.6dp.
        return screenHeight - cardHeight(screenHeight) - chips
    }
}
