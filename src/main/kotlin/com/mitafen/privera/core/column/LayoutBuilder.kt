package com.mitafen.privera.core.column

import kotlin.math.ceil

/**
 * Свободный билдер столбика: даёт сетку ячеек с дробными координатами линий и
 * аккумулирует подсказки по шагам (step).
 *
 * Произвольные расположения задаются через [put] с любыми (row, col);
 * стандартные — через [putNumber] / [putDecimal] / [hLine].
 */
class LayoutBuilder {

    private val cells = mutableListOf<Cell>()
    private val hLines = mutableListOf<HLine>()
    private val vLines = mutableListOf<VLine>()

    /**
     * Подсказки к шагам. Шаг с подсказкой captions[i] имеет номер i + 1,
     * и этим номером тегируется каждое размещение внутри шага.
     */
    private val captions = mutableListOf<String>()

    /** Текущий шаг для размещений. 0 = вне шага. */
    private var current: Int = 0

    /** Разместить цифру в конкретной клетке. */
    fun put(row: Int, col: Int, text: String, kind: CellKind = CellKind.DIGIT) {
        // Each cell is tagged with the open step number, or 0 when no step is open, so it can be
        // linked back to its caption.
        cells += Cell(row, col, text, kind, current)
    }

    /**
     * Разместить ЦЕЛОЕ, выровненное по ПРАВОМУ краю.
     * lastCol — колонка последней (правой) цифры; ведущие цифры уходят влево.
     *   putNumber(r, 3, "1430")  → 1 в кол.0, 4 в 1, 3 в 2, 0 в 3.
     */
    fun putNumber(row: Int, lastCol: Int, digits: String) {
        digits.forEachIndexed { i, ch ->
            put(row, lastCol - (digits.length - 1 - i), ch.toString())
        }
    }

    /**
     * Разместить цифры по правому краю, как в [putNumber], и при scale > 0
     * поставить запятую в колонку lastCol - scale.
     *   putDecimal(r, 3, "00", 2)  → 0 0 в колонках 2 и 3, запятая в колонке 1.
     */
    fun putDecimal(row: Int, lastCol: Int, digits: String, scale: Int, kind: CellKind = CellKind.DIGIT) {
        digits.forEachIndexed { i, ch ->
            put(row, lastCol - (digits.length - 1 - i), ch.toString(), kind)
        }
        // The comma is its own cell. When digits is longer than scale it shares a column with a
        // digit, e.g. "1250", lastCol 3, scale 2 puts the comma in column 1 beside "2".
        if (scale > 0) put(row, lastCol - scale, ",", CellKind.COMMA)
    }

    /** Горизонтальная линия целиком (целочисленная ширина). */
    fun hLine(underRow: Int, fromCol: Int, toCol: Int) = hLine(underRow, fromCol.toFloat(), toCol + 1f)

    /** Горизонтальная линия с ДРОБНЫМИ границами. */
    fun hLine(underRow: Int, fromX: Float, toX: Float) {
        hLines += HLine(underRow, fromX, toX, current)
    }

    /** Вертикальная линия. */
    fun vLine(atX: Float, fromRow: Int, toRow: Int) {
        vLines += VLine(atX, fromRow, toRow, current)
    }

    /** Открыть шаг с подсказкой и выполнить блок под его нумерацией. */
    fun step(caption: String, block: LayoutBuilder.() -> Unit = {}) {
        captions += caption
        // The number is 1-based and equals the caption's index plus one.
        current = captions.size
        block()
        // Placements after the block go back to being untagged.
        current = 0
    }

    fun build(answer: String, note: String? = null): ColumnLayout {
        // Row indices are 0-based, so the row count is the largest index plus one. An empty
        // builder still gives one row.
        val rows = maxOf(
            (cells.maxOfOrNull { it.row } ?: 0),
            (hLines.maxOfOrNull { it.underRow } ?: 0)
        ) + 1
        // Ширина = макс правая граница по всем объектам (дробные границы → ceil).
        val maxColCell = (cells.maxOfOrNull { it.col } ?: 0) + 1
        val maxHLine = hLines.maxOfOrNull { it.toX } ?: 0f
        val maxVLine = vLines.maxOfOrNull { it.atX } ?: 0f
        // Line edges can be fractional, so they are rounded up: a toX of 2.5 needs 3 columns.
        val maxColLine = ceil(maxOf(maxHLine, maxVLine)).toInt()
        val maxCol = maxOf(maxColCell, maxColLine)
        return ColumnLayout(rows, maxCol, cells.toList(), hLines.toList(), vLines.toList(),
            captions.toList(), answer, note)
    }
}
