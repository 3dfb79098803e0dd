/*
 * Turns an analysed function shape into a real-valued graph function, collects per-shape graph
 * data (holes, breaks, poles, levels and asymptotes), and then picks an x window, samples the
 * curve, chooses a y window and adds a graph block to the analysis. `Analysis.graph` dispatches to
 * `rationalGraph`, `trigGraph` or `shapeGraph`, each of which returns a `GraphInput`. `fitWindow`
 * and `joinHoles` are used only when that input carries a domain, which only `shapeGraph`
 * supplies. Holes are appended to the analysis's own `marks` before the window is computed, so
 * they also count as window samples and are drawn as marks.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.graph.Asymptote
import com.mitafen.privera.core.graph.GRAPH_SAMPLES
import com.mitafen.privera.core.graph.GraphFunction
import com.mitafen.privera.core.graph.GraphLog
import com.mitafen.privera.core.graph.GraphMark
import com.mitafen.privera.core.graph.GraphMarkKind
import com.mitafen.privera.core.graph.GraphPoint
import com.mitafen.privera.core.graph.GraphSketch
import com.mitafen.privera.core.graph.curvePieces
import com.mitafen.privera.core.graph.graphable
import com.mitafen.privera.core.graph.sameScale
import com.mitafen.privera.core.graph.ticks
import com.mitafen.privera.core.graph.xWindow
import com.mitafen.privera.core.graph.yWindow
import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/** Дробные коэффициенты → вещественные. */
private fun doubles(fractions: List<Fraction>): List<Double> =
    fractions.map { it.toDouble() }

/** Форма функции → вещественная функция для графика. */
fun Shape.graphFunction(): GraphFunction = when (val shape = this) {
    is Shape.Rational -> GraphFunction.Ratio(
        doubles(shape.fn.num.coefficients), doubles(shape.fn.den.coefficients))
    is Shape.Exp -> GraphFunction.Exp(
        doubles(shape.r.num.coefficients), doubles(shape.r.den.coefficients),
        doubles(shape.g.coefficients), shape.c.toDouble())
    is Shape.Log -> GraphFunction.Log(
        doubles(shape.r0.num.coefficients), doubles(shape.r0.den.coefficients),
        shape.logs.map { l ->
            GraphLog(l.c.toDouble(), doubles(l.p.coefficients), l.absolute) },
        shape.r1?.let { doubles(it.num.coefficients) } ?: emptyList(),
        shape.r1?.let { doubles(it.den.coefficients) } ?: listOf(1.0),
        shape.u?.let { doubles(it.coefficients) } ?: emptyList())
    is Shape.HalfPower -> GraphFunction.HalfPower(
        doubles(shape.f.num.coefficients), doubles(shape.f.den.coefficients))
    is Shape.Radical -> GraphFunction.Radical(
        shape.c.toDouble(), doubles(shape.r.num.coefficients),
        doubles(shape.r.den.coefficients), doubles(shape.u.coefficients))
    is Shape.Trig -> GraphFunction.Trig(
        shape.p0.approx, shape.p1.approx,
        shape.a.c.map { it.approx }, shape.b.c.map { it.approx }, shape.c.toDouble())
    is Shape.LogA -> GraphFunction.LogA(
        shape.a.toDouble(), shape.k.toDouble(), doubles(shape.p.coefficients),
        shape.c.toDouble())
    is Shape.ExpT -> {
        // `laurent()` yields a polynomial and a shift, and the exponential graph function is built
        // from both rather than from the shape's fields directly.
        val (n, shift) = shape.laurent()
        GraphFunction.ExpT(doubles(n.coefficients), shift)
    }
    is Shape.PowA -> GraphFunction.PowA(
        shape.a.toDouble(), shape.k.toDouble(), doubles(shape.p.coefficients),
        shape.c.toDouble())
    is Shape.Scaled -> error("производная не рисуется")
}

/** Рациональная дробь: выколотые точки, полюсы и асимптоты. */
private fun rationalGraph(analysis: Analysis): GraphInput {
    val holes = analysis.holes().mapNotNull { hole ->
        val y = analysis.fn.valueAt(hole.approx)
        // Holes where the function's value is not finite are dropped, so no mark is placed at an
        // infinite height.
        if (!y.isFinite()) return@mapNotNull null
        GraphMark(hole.approx, y, GraphMarkKind.HOLE,
            xIs(hole) + " не входит в D(f)")
    }
    // A polynomial gets no asymptotes, which leaves the pole list, the level list and the
    // asymptote list all empty.
    val asymptotes = if (analysis.fn.isPolynomial) null
                     else analysis.fn.asymptotes()
    val poleXs = asymptotes?.poles?.map { it.approx } ?: emptyList()
    // Only a horizontal line (degree 0 or lower) becomes a y level; for y = 2 the level is 2.0,
    // while a slant line contributes no level.
    val asymptoteLine = asymptotes?.line?.takeIf { it.degree <= 0 }
        ?.coefficient(0)?.toDouble()
    return GraphInput(
        analysis.shape.graphFunction(),
        holes,
        poleXs,
        poleXs,
        poleXs,
        listOfNotNull(asymptoteLine),
        asymptotes?.let { asymptote ->
            asymptote.poles.map { Asymptote.Vertical(it.approx, xIs(it)) } +
                listOfNotNull(asymptote.line?.let {
                    Asymptote.Line(it.coefficient(1).toDouble(),
                        it.coefficient(0).toDouble(), lineText(it))
                })
        } ?: emptyList())
}

/** Остальные формы: выколотые точки, края D(f), разрывы и асимптоты. */
private fun shapeGraph(analysis: Analysis): GraphInput {
    val analysisAsymptotes = analysis.shapeAsymptotes()
    val function = analysis.shape.graphFunction()
    // Конечный предел: значение берётся чуть в стороне, с той стороны, где он найден.
    val dips = analysisAsymptotes.finite.mapNotNull { (dip, side) ->
        val eps = 1e-6 * (1 + abs(dip.approx))
        // The step is relative to the size of x. For a dip at x = 2 found on the left, eps = 3e-6
        // and the value is taken at 1.999997.
        val outer = if (side == "слева") dip.approx - eps else dip.approx + eps
        val value = function.valueAt(outer)
        if (!value.isFinite()) return@mapNotNull null
        GraphMark(dip.approx, value, GraphMarkKind.HOLE,
            xIs(dip) + " не входит в D(f)")
    }
    val shape = analysis.shape
    // Высота меток на краях D(f): у корня — c, у полустепени с постоянным
    // знаменателем — отношение свободных членов.
    val boundaryY = when {
        shape is Shape.Radical -> shape.c.toDouble()
        shape is Shape.HalfPower && shape.f.den.isConstant ->
            shape.f.num.coefficient(0).div(shape.f.den.coefficient(0)).toDouble()
        else -> null
    }
    // Only boundaries where the domain is closed get an edge mark; open boundaries are left to the
    // break list.
    val markedEdges = analysis.domain.boundaries
        .filter { analysis.domain.closedAt(it) }
        .map { GraphMark(it.approx, boundaryY ?: analysis.value(it).approx,
            GraphMarkKind.EDGE, xIs(it) + " входит в D(f)") }
    val edgeXs = analysis.domain.boundaries.map { it.approx }
    // Breaks are all domain boundaries, open or closed, plus the vertical asymptote x's.
    // `distinct` merges only exactly equal doubles, so a boundary at 1.0 and an asymptote at 1.0
    // give one break.
    val breaks = (edgeXs + analysisAsymptotes.vertical.map {
        it.first.approx }).distinct()
    // Нули знаменателей; у остальных форм их нет.
    val denominatorXs = when (val shape = analysis.shape) {
        is Shape.Exp -> distinctRoots(shape.r.den).map { it.approx }
        is Shape.Log -> distinctRoots(shape.r0.den).map { it.approx } +
                (shape.r1?.let { distinctRoots(it.den).map { r -> r.approx } }
                    ?: emptyList())
        is Shape.Rational -> emptyList()
        is Shape.HalfPower, is Shape.Radical -> emptyList()
        is Shape.Trig -> error("график тригонометрии — trigGraph")
        is Shape.LogA, is Shape.PowA, is Shape.ExpT -> emptyList()
        is Shape.Scaled -> error("производная не рисуется")
    }
    // Полюсы — разрывы, совпадающие с нулями знаменателей.
    val vertical = breaks.filter { breakX ->
        denominatorXs.any { abs(it - breakX) <= 1e-9 * (1 + abs(breakX)) } }
    // Only end behaviours that carry text become asymptote lines, and of those, only the ones with
    // k exactly 0.0 add a y level.
    val slantMarks = analysisAsymptotes.ends.filter { it.text != null }
    // The breaks are passed twice, the pole subset once and breaks minus poles once, so edges that
    // are not poles stay separate from poles.
    return GraphInput(
        function,
        dips + markedEdges,
        breaks,
        breaks,
        vertical,
        slantMarks.filter { it.k == 0.0 }.map { it.b },
        analysisAsymptotes.vertical.map {
            Asymptote.Vertical(it.first.approx, xIs(it.first)) } +
                slantMarks.map {
                    // The line's label joins the asymptote text with the text of the side it
                    // belongs to.
                    Asymptote.Line(it.k, it.b, it.text + " " + it.side.text) },
        breaks - vertical.toSet(),
        analysis.domain)
}

/** Расширяет окно к краям D(f), у которых лежат крайние точки, и обрезает
 *  его в полуединице за крайними границами D(f). */
private fun fitWindow(domain: DomainSet, window: Pair<Double, Double>,
        xs: List<Double>): Pair<Double, Double> {
    fun at(x: Double, e: RealValue): Boolean =
        abs(e.approx - x) <= 1e-9 * (1 + abs(x))

    // With no sample x's, the window is returned unchanged.
    if (xs.isEmpty()) return window
    var (x1, x2) = window
    // The extension is half the window width but at least 2. For window (-1, 3) it is 2; for (-10,
    // 10) it is 10.
    val span = maxOf((x2 - x1) / 2, 2.0)
    // Boundaries that are individually excluded points are ignored, so a removed point does not
    // count as an edge of D(f).
    val boundaries = domain.boundaries
        .filter { b -> domain.excluded.none { same(it, b) } }
    val left = xs.min()
    val right = xs.max()
    // If the leftmost sample lies on a boundary that ends a span, the window is widened to the
    // left by `span`, so the piece of D(f) that leads into that edge shows.
    boundaries.firstOrNull { b -> at(left, b) &&
            domain.spans.any { it.to?.let { to -> same(to, b) } == true } }
        ?.let { x1 = minOf(x1, it.approx - span) }
    // This mirrors the left case: a rightmost sample on a boundary where a span starts widens the
    // window to the right.
    boundaries.firstOrNull { b -> at(right, b) &&
            domain.spans.any { it.from?.let { from -> same(from, b) } == true } }
        ?.let { x2 = maxOf(x2, it.approx + span) }
    // Clipping runs after the extension and can undo it. If the first span starts at 0 and x1 =
    // -3, x1 becomes -0.5. A null start means no clip.
    domain.spans.first().from?.let { if (x1 < it.approx - .5) x1 = it.approx - .5 }
    domain.spans.last().to?.let { if (x2 > it.approx + .5) x2 = it.approx + .5 }
    return x1 to x2
}

/** Дотягивает куски кривой до выколотых точек, лежащих не дальше
 *  полутора шагов от их концов. */
private fun joinHoles(pieces: List<List<GraphPoint>>, holes: List<GraphMark>,
        step: Double): List<List<GraphPoint>> =
    pieces.map { piece ->
        var piece = piece
        // Each piece must be non-empty. Holes are checked in order, and a hole prepended here
        // becomes the new first point for the holes after it.
        for (hole in holes) {
            // For a step of 0.05, a piece starting at 1.06 and a hole at 1.0 differ by 0.06, which
            // is no more than 0.075, so the hole point is prepended.
            if (piece.first().x > hole.x && piece.first().x - hole.x <= 1.5 * step)
                piece = listOf(GraphPoint(hole.x, hole.y)) + piece
            if (piece.last().x < hole.x && hole.x - piece.last().x <= 1.5 * step)
                piece = piece + GraphPoint(hole.x, hole.y)
        }
        piece
    }

/** Тригонометрия: окно по меткам и опорным точкам, полюсы в окне —
 *  вертикальные асимптоты. */
private fun trigGraph(analysis: Analysis): GraphInput {
    // This cast holds because `graph` sends only `Shape.Trig` here.
    val shape = analysis.shape as Shape.Trig
    // With an exact segment, its ends set the window, so no anchors are added. Otherwise a zero
    // `c` widens the anchors to ±2π, and any other `c` uses ±π/2.
    val anchors = if (analysis.exactSegment != null) emptyList()
        else if (shape.c.isZero) listOf(-2 * PI, 2 * PI)
        else listOf(-PI / 2, PI / 2)
    val ends = analysis.exactSegment?.let { listOf(it.a.approx, it.b.approx) }
        ?: emptyList()
    val sampleX = analysis.marks.map { it.x } + ends + anchors
    val window = xWindow(sampleX)
    val x1 = window.first
    val x2 = window.second
    val poleList =
        if (shape.c.isZero) emptyList()
        else {
            // Candidate poles range from one multiple of π below floor(x1/π) to one above
            // ceil(x2/π). For window (-4, 4) this is -3π to 3π. Only poles strictly inside the
            // window are kept.
            val i1 = Exact.PI.times(Fraction.of(
                floor(x1 / PI).toLong() - 1))
            val i2 = Exact.PI.times(Fraction.of(
                ceil(x2 / PI).toLong() + 1))
            poles(i1, i2).filter { it.approx > x1 && it.approx < x2 }
        }
    val poleXs = poleList.map { it.approx }
    return GraphInput(
        analysis.shape.graphFunction(),
        emptyList(), anchors, poleXs, poleXs, emptyList(),
        poleList.map { Asymptote.Vertical(it.approx, xIs(it)) })
}

/** Строит график для доски: отсчёты, окно, асимптоты и метки. */
fun Analysis.graph() {
    // `Shape.Scaled` falls to `shapeGraph`, which raises an error for it, as `graphFunction` does.
    val input = when (shape) {
        is Shape.Rational -> rationalGraph(this)
        is Shape.Trig -> trigGraph(this)
        else -> shapeGraph(this)
    }
    // This mutates the analysis's marks. Each call adds the holes again, and they then take part
    // in the window and are drawn with the other marks.
    marks.addAll(input.holes)
    val segment = this.segment
    // The fraction segment takes precedence over the exact one, and its ends pin the x window.
    val domainPins = segment?.let {
        listOf(it.a.toDouble(), it.b.toDouble()) }
        ?: exactSegment?.let {
            listOf(it.a.approx, it.b.approx) } ?: emptyList()
    val sampleX = marks.map { it.x } + domainPins + input.anchors
    val window = xWindow(sampleX)
    val domain = input.domain
    // Only `shapeGraph` supplies a domain, so rational and trigonometric graphs keep the plain
    // window.
    val (x1, x2) = if (domain != null) fitWindow(domain, window, sampleX) else
        window
    val fn = input.function
    // This gives GRAPH_SAMPLES + 1 evenly spaced x's with both window ends included.
    val xs = (0..GRAPH_SAMPLES).map { x1 + (x2 - x1) * it / GRAPH_SAMPLES }
    // Отсчёты рядом с полюсами и краями не берутся в расчёт окна по y.
    val far = (x2 - x1) / 8
    // For a window of width 12, poles exclude samples within 1.5 and edges within 0.25. With a
    // segment, edges also use 1.5.
    val near = if (segment != null) far else (x2 - x1) / 48
    val samples = xs.filter { x ->
            input.poles.all { abs(x - it) >= far } &&
            input.edges.all { abs(x - it) >= near } }
        .map { fn.valueAt(it) }.filter { it.isFinite() }
    // Mark heights and levels are added to the y samples, so horizontal asymptotes and marks stay
    // inside the y window.
    val sampleY = samples + marks.map { it.y } + input.levels
    // If nothing is sampleable or the window is not graphable, no graph block is added.
    if (sampleY.isEmpty() || !graphable(x1, x2, sampleY)) return
    val (y1, y2) =
        if (input.breaks.isNotEmpty()) yWindow(sampleY)
        else {
            // Без разрывов окно по y берётся по меткам, если они различны по y
            // и охватывают не меньше половины окна по x.
            val markY = marks.map { it.y }
            val markX = marks.map { it.x }
            // For a window of width 10, marks spanning x from -3 to 3 (6 ≥ 5) with differing y
            // make the y window fit the marks alone.
            val tall = markY.isNotEmpty() && markY.max() -
                markY.min() > 1e-9 && markX.max() -
                markX.min() >= (x2 - x1) / 2
            yWindow(if (tall) markY else sampleY)
        }
    // The y window and the break x's go to `curvePieces`, which returns the curve as separate
    // point lists.
    val q = curvePieces(xs, fn::valueAt, input.breaks, y1, y2)
    // The step equals the spacing of the samples, so holes within one and a half sample gaps are
    // joined to piece ends.
    val pieces = if (input.domain == null) q else joinHoles(q, input.holes,
        (x2 - x1) / GRAPH_SAMPLES)
    // The block is tied to the analysis's last step, and `sameScale` is computed from the final x
    // and y windows.
    addBlock(AnalysisBlock.Graph(GraphSketch(
        pieces, x1, x2, y1, y2,
        ticks(x1, x2), ticks(y1, y2),
        // На графике подписи без разметки.
        marks.map { it.copy(label = unmarked(it.label)) },
        segment?.let { it.a.toDouble() to it.b.toDouble() }
            ?: exactSegment?.let { it.a.approx to it.b.approx },
        fn,
        input.asymptotes.map { asymptote -> when (asymptote) {
            is Asymptote.Vertical -> asymptote.copy(label = unmarked(asymptote.label))
            is Asymptote.Line -> asymptote.copy(label = unmarked(asymptote.label)) } },
        sameScale(x1, x2, y1, y2)),
        lastStep))
}
