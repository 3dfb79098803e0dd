/*
 * Draws an interactive periodic table in a short form (eight groups, with group VIII wider) or a
 * long form (18 columns), followed by a colour legend. Two lookup maps are built once from
 * PeriodicLayout for atomic numbers 1..118. The table composables walk their rows and columns and
 * read these maps to find which elements sit at each position. Each element goes through Cell,
 * which derives its colours, its third text line and its spoken text from the Highlight;
 * ElementCell then draws it. The legend reads the same Highlight and form, so its swatches use the
 * same tints as the cells.
 */
package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.chem.ElementBlock
import com.mitafen.privera.core.chem.ElementKind
import com.mitafen.privera.core.chem.Elements
import com.mitafen.privera.core.chem.PeriodicCard
import com.mitafen.privera.core.chem.PeriodicLayout
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.components.SectionLabel

// --- Grid geometry ---------------------------------------------------------------------
private val PERIOD_COLUMN = PeriodicGeometry.PERIOD_COLUMN
/**
 * Every use goes through scaled(), so the header row and the top of the short plate's cutouts get
 * the same height at any font scale.
 */
private val HEADER = 16.dp // group header (Roman numeral) cells
/**
 * Used only when the cell has no third line; cells that show a mass or a scale value use 46.dp
 * instead.
 */
private val LONG_CELL = 36.dp // long table cells
/**
 * Caps the short form's column; wrapContentWidth in PeriodicTableView then centres the capped
 * column.
 */
private val SHORT_MAX_WIDTH = 1400.dp // available width cap for the short grid

/** How much wider the VIII groups are than a regular cell. */
private const val VIII_WIDTH = 2.2f

/** Side margin of the table: half of the table padding. */
private val TABLE_SIDE = PeriodicGeometry.TABLE_PADDING / 2

/** Roman numerals for the group headers. */
private val ROMAN = listOf("I", "II", "III", "IV", "V", "VI", "VII", "VIII")

// --- Reverse lookups built from PeriodicLayout -----------------------------------------

/** SHORT form: (row, group) → atomic numbers, sorted by slot. */
private val SHORT_CELLS: Map<Pair<Int, Int>, List<Int>> =
    (1..118).groupBy { with(PeriodicLayout) { short(it) }.let { it.row to it.group } }
        .mapValues { (_, zs) -> zs.sortedBy { with(PeriodicLayout) { short(it) }.slot } }

/** LONG form: (row, column) → atomic number. */
private val LONG_CELLS: Map<Pair<Int, Int>, Int> =
    (1..118).associate { z ->
        val c = with(PeriodicLayout) { long(z) }
        (c.row to c.column) to z
    }

/** Scales [height] by the current font scale. */
@Composable
private fun scaled(height: Dp): Dp {
    // The font scale comes from the current density, so cell heights grow with the user's text
    // size setting.
    val density = LocalDensity.current
    return PeriodicGeometry.scaled(height, density.fontScale)
}

/**
 * The periodic table in the chosen [form], followed by its legend.
 */
@Composable
fun PeriodicTableView(
    form: TableForm,
    highlight: Highlight,
    selected: Int?,
    wrong: Int? = null,
    showMass: Boolean,
    onSelect: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both branches fill the width, centre the content and cap its width. The short form uses a
    // fixed cap; the long form's cap is its computed content width, so the table and its legend
    // stay centred together.
    when (form) {
        TableForm.SHORT -> Column(
            modifier
                .fillMaxWidth()
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = SHORT_MAX_WIDTH),
        ) {
            ShortTable(highlight, selected, wrong, showMass, onSelect)
            Legend(form, highlight)
        }
        TableForm.LONG -> Column(
            modifier
                .fillMaxWidth()
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = longTableWidth(showMass)),
        ) {
            LongTable(highlight, selected, wrong, showMass, onSelect)
            Legend(form, highlight)
        }
    }
}

/**
 * Text for the third line of a cell: the highlight's scale value, or the
 * atomic mass when masses are shown, otherwise nothing.
 */
private fun thirdLine(h: Highlight, showMass: Boolean, z: Int): String? = when {
    // A scaled highlight takes precedence: its value replaces the mass even when showMass is true.
    // Elements.all is indexed by z - 1, so z must be in 1..118.
    h.scaled -> HighlightScale.text(h, z)
    showMass -> PeriodicCard.formatMass(Elements.all[z - 1])
    else -> null
}

/**
 * The table is wrapped in BoxWithConstraints so the cutouts and the content both compute their
 * column unit from the same maxWidth.
 */
@Composable
private fun ShortTable(
    h: Highlight,
    selected: Int?,
    wrong: Int?,
    showMass: Boolean,
    onSelect: (Int?) -> Unit,
) {
    // Taller cells when a third line (mass or scale value) is shown.
    val raw = if (showMass || h.scaled) 46.dp else 34.dp
    val cellH = scaled(raw)
    // The row height follows the cell height (9 rows with their gaps), so every line of a cell
    // fits.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = TABLE_SIDE)) {
        val gap = 1.5.dp
        // With ROWS = 9, this reduces to (cellH * 9 + gap * 8) / 9, which is the cell height plus
        // 8/9 of a gap. For example, if cellH comes out as 34.dp, the row height is (306 + 12) / 9
        // ≈ 35.33.dp.
        val rowDp = (cellH * 9 + gap * 8) / 9 * ShortTableGeometry.ROWS / 9
        // The plate is composed before the content, so the cells draw over it. matchParentSize
        // sizes the plate to the box without taking part in its measurement.
        ShortTablePlate(.1f, shortPlateCutouts(rowDp), modifier = Modifier.matchParentSize())
        // rowDp is passed on as the row height, so the plate's cutouts and the real rows use the
        // same value.
        shortTableContent(rowDp, h, selected, wrong, showMass, onSelect)
    }
}

/** Height budget of the short grid. */
private object ShortTableGeometry {
    /** Rows the cell height is counted for. */
    const val ROWS = 9
}

/** Faint plate under the short grid at [alpha]; the [cutouts] stay unpainted. */
@Composable
private fun ShortTablePlate(alpha: Float, cutouts: List<DpRect>, modifier: Modifier) {
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)
    Canvas(modifier) {
        // The canvas rectangle in pixels; every hole is clipped to it.
        val area = Rect(Offset.Zero, size)
        val plate = Path().apply { addRect(area) }
        // toRect converts each dp rectangle to pixels using the draw scope's density. Intersecting
        // with the area keeps a hole that reaches past the canvas (such as the bottom cutout
        // running to maxHeight) inside the plate.
        val holes = Path().apply { cutouts.forEach { addRect(it.toRect().intersect(area)) } }
        // Subtracting the holes from the full rectangle leaves the empty places transparent. Only
        // the rest of the plate is filled.
        drawPath(Path.combine(PathOperation.Difference, plate, holes), color)
    }
}

/** The short grid's empty places: the gap of period 1 between H and He, and all below the main rows. */
@Composable
private fun BoxWithConstraintsScope.shortPlateCutouts(row: Dp): List<DpRect> {
    // The same unit that shortTableContent uses for one group column, so the cutout edges line up
    // with the cell edges.
    val unit = PeriodicGeometry.unit(maxWidth)
    val top = scaled(HEADER)
    // The main grid ends after one row per entry in SHORT_ROW_PERIODS. Everything below it,
    // including the lanthanide and actinide rows, is left unpainted.
    val bottom = top + row * PeriodicLayout.SHORT_ROW_PERIODS.size
    return listOf(
        DpRect(PERIOD_COLUMN + unit, top, PERIOD_COLUMN + unit * 7, top + row),
        DpRect(0.dp, bottom, maxWidth, maxHeight),
    )
}

/** The long table's total width for the given mass display and the current font scale. */
@Composable
private fun longTableWidth(showMass: Boolean): Dp =
    TABLE_SIDE * 2 + PERIOD_COLUMN +
        PeriodicGeometry.longCellWidth(showMass, LocalDensity.current.fontScale) *
        18

/**
 * The period numbers sit in their own column outside the horizontal scroll, so they stay in place
 * while the 18 groups scroll.
 */
@Composable
private fun LongTable(
    highlight: Highlight,
    selected: Int?,
    wrong: Int?,
    showMass: Boolean,
    onSelect: (Int) -> Unit,
) {
    val cellHeight = scaled(if (showMass || highlight.scaled) 46.dp else LONG_CELL)
    // The same function and arguments as longTableWidth, so the width cap in PeriodicTableView
    // matches the width of these columns.
    val cellWidth = PeriodicGeometry.longCellWidth(
        showMass,
        LocalDensity.current.fontScale,
    )
    Row(modifier = Modifier.padding(horizontal = TABLE_SIDE)) {
        Column {
            // Pushes the period labels down by the header height so each label lines up with its
            // row.
            Spacer(Modifier.height(scaled(HEADER)))
            // Only rows 0–6 get period numbers; the two rows after the gap have no label.
            repeat(7) { period ->
                PeriodLabel(
                    text = (period + 1).toString(),
                    modifier = Modifier.width(PERIOD_COLUMN).height(cellHeight),
                )
            }
        }
        // Only the header row and the grid scroll; the period column stays fixed.
        Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            Row(modifier = Modifier.height(scaled(HEADER))) {
                repeat(18) { group ->
                    HeaderText((group + 1).toString(), Modifier.width(cellWidth))
                }
            }
            // LONG_CELLS uses 0-based rows and 1-based columns, so the lookup below adds 1 to the
            // column index.
            repeat(9) { row ->
                // A gap sets the last two rows apart from the rest of the table.
                if (row == 7) Spacer(Modifier.height(PriveraTheme.spacing.s))
                Row(modifier = Modifier.height(cellHeight)) {
                    repeat(18) { column ->
                        val z = LONG_CELLS[row to column + 1]
                        if (z == null) {
                            // An empty position still takes one cell width, which keeps the later
                            // columns aligned with their group headers.
                            Spacer(Modifier.width(cellWidth))
                        } else {
                            Cell(
                                z = z,
                                form = TableForm.LONG,
                                highlight = highlight,
                                selected = z == selected,
                                wrong = z == wrong,
                                showMass = showMass,
                                onSelect = onSelect,
                                modifier = Modifier.width(cellWidth).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converts the highlight state into plain display parameters, so ElementCell does not need to know
 * about Highlight.
 */
@Composable
private fun Cell(
    z: Int,
    form: TableForm,
    highlight: Highlight,
    selected: Boolean,
    wrong: Boolean,
    showMass: Boolean,
    onSelect: (Int) -> Unit,
    modifier: Modifier,
    narrow: Boolean = false,
) {
    // On a scale view, an element with no level has no value. It is drawn with a hairline outline,
    // and its fill comes from scaleColors(null).
    val inactive = highlight.scaled && HighlightScale.level(highlight, z) == null
    // The scale text takes precedence over the mass, in the same order as thirdLine.
    val spoken = when {
        highlight.scaled -> HighlightScale.spoken(highlight, z)
        // Without a scale, the spoken text carries the atomic mass.
        showMass -> "масса " + PeriodicCard.formatMass(Elements.all[z - 1])
        else -> null
    }
    ElementCell(
        z = z,
        selected = selected,
        wrong = wrong,
        extra = thirdLine(highlight, showMass, z),
        spoken = spoken,
        tint = cellColors(form, highlight, z),
        border = selectionColor(highlight, z),
        outlined = inactive,
        mutedNumber = !highlight.scaled,
        narrow = narrow,
        onSelect = onSelect,
        modifier = modifier,
    )
}

@Composable
private fun ElementCell(
    z: Int,
    selected: Boolean,
    wrong: Boolean,
    extra: String?,
    spoken: String?,
    tint: Pair<Color, Color>,
    border: Color,
    outlined: Boolean,
    mutedNumber: Boolean,
    narrow: Boolean,
    onSelect: (Int) -> Unit,
    modifier: Modifier,
) {
    // Indexed by z - 1, the same as in thirdLine and Cell.
    val element = Elements.all[z - 1]
    val shape = MaterialTheme.shapes.extraSmall
    val palette = PriveraTheme.colors
    // A wrong answer uses the attention colour with the background colour as content.
    val (background, numberColor) = if (wrong) {
        palette.attention to MaterialTheme.colorScheme.background
    } else {
        tint
    }
    val small = cellSmallText()

    // Selected cells get a thick border, inactive ones a hairline.
    val borderMod = when {
        selected -> Modifier.border(2.dp, border, shape)
        outlined -> Modifier.border(1.dp, palette.hairline, shape)
        else -> Modifier
    }
    // The order matters here. Padding applied before clip leaves a 1.dp gap on each side between
    // neighbouring cells. Clip before background rounds the fill. The border comes after the
    // background, so it draws on top of it. clearAndSetSemantics replaces the semantics of the
    // child texts with one description. A click always sends z, even when the cell is already
    // selected.
    Column(
        modifier = modifier
            .padding(1.dp)
            .clip(shape)
            .background(background)
            .then(borderMod)
            .selectable(selected = selected, onClick = { onSelect(z) })
            .clearAndSetSemantics {
                elementCellDescription(z, spoken, wrong)
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The atomic number is dimmed to 75% alpha except on the scale views.
        Text(
            text = z.toString(),
            style = small,
            color = if (mutedNumber) numberColor.copy(alpha = 0.75f) else numberColor,
            softWrap = false,
            maxLines = 1,
        )
        Text(
            text = element.symbol,
            style = cellSymbolText(narrow),
            color = numberColor,
            softWrap = false,
            maxLines = 1,
        )
        // When extra is null, the cell shows only two lines. This matches the shorter cell height
        // chosen when there is no mass or scale value.
        if (extra != null) {
            Text(
                text = extra,
                style = small,
                color = numberColor,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * The size is 56% of the mono font size, and the line height is 62% of the original size. For
 * example, 16.sp gives 8.96.sp text on a 9.92.sp line.
 */
@Composable private fun cellSmallText(): TextStyle =
    PriveraTheme.text.mono.let { it.copy(fontSize = it.fontSize * 0.56f, letterSpacing = 0.em, lineHeight = it.fontSize * 0.62f) }

/**
 * Narrow symbols are used for the lanthanide and actinide rows, where 14 or more cells share one
 * row.
 */
@Composable private fun cellSymbolText(narrow: Boolean): TextStyle =
    MaterialTheme.typography.titleSmall.let {
        // The line height is 108% of whichever size was chosen, so narrow symbols also get a
        // tighter line.
        val size = if (narrow) it.fontSize * 0.87f else it.fontSize
        it.copy(fontSize = size, fontWeight = FontWeight.Bold, lineHeight = size * 1.08f)
    }

/**
 * Period-table category colour of [t], taken from the active theme's element palette.
 */
@Composable private fun tint(t: Tint): Color {
    // The colours come from the active theme, so the cells and the legend swatches change together
    // when the theme changes.
    val e = PriveraTheme.colors.elements
    return when (t) {
        Tint.MAIN -> e.main
        Tint.SIDE -> e.side
        Tint.P -> e.p
        Tint.D -> e.d
        Tint.F -> e.f
        Tint.NONMETAL -> e.nonmetal
    }
}

/** Category colour paired with the theme's on-surface text colour. */
@Composable private fun tinted(t: Tint) = tint(t) to MaterialTheme.colorScheme.onSurface

/** Block (s/p/d/f) tint of element [z]. */
private fun blockTint(z: Int) = when (PeriodicLayout.block(z)) {
    // The s block reuses the MAIN tint; there is no separate tint for the s block.
    ElementBlock.S -> Tint.MAIN
    ElementBlock.P -> Tint.P
    ElementBlock.D -> Tint.D
    ElementBlock.F -> Tint.F
}

/** Fill and text colour of element [z]'s cell under the active view [form] and [highlight]. */
@Composable
internal fun cellColors(form: TableForm, highlight: Highlight, z: Int): Pair<Color, Color> =
    when (highlight) {
        // In the normal view, the long form is coloured by block and the short form by main or
        // side subgroup. This matches the legend's choice for the same form.
        Highlight.NORMAL -> tinted(
            when {
                form == TableForm.LONG -> blockTint(z)
                PeriodicLayout.short(z).main -> Tint.MAIN
                else -> Tint.SIDE
            }
        )
        // Metals reuse the D tint and noble gases reuse the MAIN tint. Legend uses the same pairs,
        // so its swatches match the cells.
        Highlight.KIND -> tinted(
            when (PeriodicLayout.kind(z)) {
                ElementKind.METAL -> Tint.D
                ElementKind.NONMETAL -> Tint.NONMETAL
                ElementKind.NOBLE_GAS -> Tint.MAIN
            }
        )
        Highlight.BLOCK -> tinted(blockTint(z))
        // Both scale views pass the level straight to ScaleColors. The level is null for elements
        // without a value.
        Highlight.ELECTRONEGATIVITY, Highlight.RADIUS -> scaleColors(HighlightScale.level(highlight, z))
    }

/** Selection colour — varies with the value on the scale views, otherwise the primary colour. */
@Composable
private fun selectionColor(highlight: Highlight, z: Int): Color =
    if (highlight.scaled)
        /**
         * The selection border follows the element's level, so it can differ from cell to cell on
         * a scale view.
         */
        ScaleColors.selection(HighlightScale.level(highlight, z), MaterialTheme.colorScheme)
    else MaterialTheme.colorScheme.primary

@Composable private fun scaleColors(level: Float?): Pair<Color, Color> =
    ScaleColors.of(level, MaterialTheme.colorScheme)

// --- Legend ---

/** Colour key under the table; scaled highlights show their own scale legend instead. */
@Composable
private fun Legend(form: TableForm, highlight: Highlight) {
    // Scaled highlights show only their scale legend and skip the swatch list.
    if (highlight.scaled) {
        ScaleLegend(highlight)
        return
    }
    val s = PriveraTheme.spacing
    // The checks run in order. KIND comes first. BLOCK, or the normal view in the long form, gets
    // the block legend, matching cellColors. Only the normal short form gets the subgroup legend.
    val items = when {
        highlight == Highlight.KIND -> listOf(
            Tint.D to "металлы", Tint.NONMETAL to "неметаллы", Tint.MAIN to "благородные газы",
        )
        highlight == Highlight.BLOCK || form == TableForm.LONG -> listOf(
            Tint.MAIN to "s-элементы", Tint.P to "p-элементы", Tint.D to "d-элементы", Tint.F to "f-элементы",
        )
        else -> listOf(Tint.MAIN to "главная подгруппа", Tint.SIDE to "побочная подгруппа")
    }
    // The start padding equals the period column plus the side margin, so the legend starts under
    // the first group column.
    FlowRow(
        modifier = Modifier.padding(start = PERIOD_COLUMN + TABLE_SIDE, top = s.m, end = s.gutter, bottom = s.m),
        horizontalArrangement = Arrangement.spacedBy(s.m),
        verticalArrangement = Arrangement.spacedBy(s.xs),
    ) {
        LegendEntries(items, s)
    }
}

// Scale legend for a highlight: its title, a low-to-high colour gradient with edge values,
// the trend, exceptions and a note about cells without fill.
@Composable
private fun ScaleLegend(highlight: Highlight) {
    val scheme = MaterialTheme.colorScheme
    val spacing = PriveraTheme.spacing
    // lo and hi are the edge labels shown at each end of the gradient.
    val (lo, hi) = HighlightScale.edges(highlight)
    // When the highlight has no unit, nothing is added. Otherwise the unit is added after a space,
    // and only to the high edge.
    val unit = highlight.unit?.let { " $it" } ?: ""
    val small = MaterialTheme.typography.bodySmall
    val edge = PriveraTheme.text.overline.copy(letterSpacing = 0.em)
    Column(
        modifier = Modifier.padding(
            start = PERIOD_COLUMN + TABLE_SIDE,
            end = spacing.gutter,
            top = spacing.m,
            bottom = spacing.m,
        ),
        verticalArrangement = Arrangement.spacedBy(spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        highlight.title?.let {
            Text(it, style = small.copy(fontWeight = FontWeight.SemiBold), color = scheme.onSurface)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacing.s), verticalAlignment = Alignment.CenterVertically) {
            Text(lo, style = edge, color = scheme.onSurfaceVariant)
            // The bar takes all the space between the two edge labels. It fades from the fill
            // colour for level 0 to the fill colour for level 1.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Brush.horizontalGradient(listOf(scaleColors(0f).first, scaleColors(1f).first))),
            )
            Text(hi + unit, style = edge, color = scheme.onSurfaceVariant)
        }
        // Unlike the title and the exceptions, the trend line is always composed, and it is empty
        // when there is no trend.
        Text(highlight.trend ?: "", style = small, color = scheme.onSurfaceVariant)
        highlight.exceptions?.let {
            Text(it, style = small, color = scheme.onSurfaceVariant)
        }
        // Explains the outlined cells that have no fill, which the scale views produce for
        // elements with no value.
        Text(
            "Без заливки — значения нет",
            style = small,
            color = PriveraTheme.colors.muted,
        )
    }
}

@Composable
private fun PeriodLabel(text: String, modifier: Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Uses the same muted overline style as the group headers.
        Text(text, color = PriveraTheme.colors.muted, style = PriveraTheme.text.overline)
    }
}

@Composable
private fun HeaderText(text: String, modifier: Modifier) {
    Text(
        text,
        modifier = modifier,
        color = PriveraTheme.colors.muted,
        style = PriveraTheme.text.overline.copy(letterSpacing = 0.em),
        textAlign = TextAlign.Center,
    )
}

// содержимое короткой формы таблицы: заголовки групп, строки периодов, лантаноиды и актиноиды
@Composable
private fun BoxWithConstraintsScope.shortTableContent(
    height: Dp,
    highlight: Highlight,
    selected: Int?,
    wrong: Int?,
    showMass: Boolean,
    onSelect: (Int) -> Unit
) {
    val rowDp = height
    // Group VIII is VIII_WIDTH units wide, so a row spans PERIOD_COLUMN plus 9.2 units.
    val unit = PeriodicGeometry.unit(maxWidth)      // одна ячейка (8-я колонка — 2.2 юнита)

    Column {
        // римские номера групп
        Row(Modifier.height(scaled(HEADER))) {
            Spacer(Modifier.width(PERIOD_COLUMN))
            // The VIII header gets the same 2.2-unit width as the group VIII column in each row
            // below.
            ROMAN.forEachIndexed { i, it -> HeaderText(it, Modifier.width(if (i == 7) unit * VIII_WIDTH else unit)) }
        }

        // r is the row index used as the key into SHORT_CELLS. A period that takes two rows shows
        // its number only on its first row.
        PeriodicLayout.SHORT_ROW_PERIODS.forEachIndexed { r, p ->
            val first = r == 0 || PeriodicLayout.SHORT_ROW_PERIODS[r - 1] != p   // первая строка периода — номер
            Row(Modifier.height(rowDp)) {
                // An empty label still takes the period column's width, which keeps the groups
                // aligned.
                PeriodLabel(if (first) "$p" else "", Modifier.width(PERIOD_COLUMN).fillMaxHeight())
                (1..8).forEach { g ->
                    Row(Modifier.width(if (g == 8) unit * VIII_WIDTH else unit).fillMaxHeight()) {               // по группам — на всех рядах
                        (SHORT_CELLS[r to g] ?: emptyList<Int>()).forEach { z -> Cell(z, TableForm.SHORT, highlight, selected = z == selected, wrong = z == wrong, showMass = showMass, onSelect = onSelect, modifier = Modifier.weight(1f).fillMaxHeight()) }   // несколько в ячейке — по ширине
                    }
                }
            }
        }

        // Lanthanides are stored under short-form row 11 and actinides under row 12, both in group
        // 3. They are drawn below the main rows, in the area left unpainted by the plate. Their
        // cells share the row width equally and use the narrow symbol style.
        listOf("Лантаноиды" to 11, "Актиноиды" to 12).forEach { (name, lr) ->            // лантаноиды/актиноиды
            SectionLabel(name, Modifier.padding(start = PERIOD_COLUMN, top = PriveraTheme.spacing.m, bottom = PriveraTheme.spacing.xs))
            // The start padding lines these rows up with the first group column instead of the
            // period column.
            Row(Modifier.height(rowDp).padding(start = PERIOD_COLUMN)) {
                (SHORT_CELLS[lr to 3] ?: emptyList<Int>()).forEach { z ->
                    Cell(z, TableForm.SHORT, highlight, selected = z == selected, wrong = z == wrong, showMass = showMass, onSelect = onSelect, modifier = Modifier.weight(1f).fillMaxHeight(), narrow = true)
                }
            }
        }
    }
}

/**
 * Combines the element's spoken name, the optional scale or mass text and the wrong-answer marker.
 * Missing parts are dropped, and the rest are joined with ", ".
 */
private fun SemanticsPropertyReceiver.elementCellDescription(z: Int, spoken: String?, wrong: Boolean) {
    contentDescription = listOfNotNull(
        PeriodicCard.spokenName(z),
        spoken,
        if (wrong) "неверно" else null,
    ).joinToString(", ")
}

@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.LegendEntries(
    items: List<Pair<Tint, String>>,
    spacing: PriveraSpacing,
) {
    // Each entry is a 12.dp swatch in the same tint used for the cells, next to its label.
    items.forEach { (swatchTint, label) ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(tint(swatchTint)),
            )
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
