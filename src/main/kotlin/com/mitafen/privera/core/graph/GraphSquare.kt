package com.mitafen.privera.core.graph

/**
 * Тот же эскиз, но с равными масштабами осей. Возвращает null, если честно не получается.
 */
fun GraphSketch.squared(): GraphSketch? {
    val wx = xMax - xMin
    val wy = yMax - yMin
    // Расширяем ту ось, которой не хватает до равных масштабов.
    val (nx0, nx1, ny0, ny1) = if (wy > GRAPH_ASPECT * wx) {
        // For wx = 10, wy = 10: 10 > 6, so half ≈ 8.33 and x spans ≈ 16.7.
        val half = wy / GRAPH_ASPECT / 2
        val cx = (xMin + xMax) / 2
        listOf(cx - half, cx + half, yMin, yMax)
    } else {
        val half = (GRAPH_ASPECT * wx) / 2
        val cy = (yMin + yMax) / 2
        listOf(xMin, xMax, cy - half, cy + half)
    }
    // 241 even samples plus the old curve's x values, so its points survive.
    val xs = (0..GRAPH_SAMPLES).map { nx0 + (nx1 - nx0) * it / GRAPH_SAMPLES } + curve.flatten().map { it.x }
    val sorted = xs.distinct().sorted()
    if (!graphable(nx0, nx1, listOf(ny0, ny1))) return null
    val poles = asymptotes.filterIsInstance<Asymptote.Vertical>().map { it.x }
    // One step for both axes keeps tick spacing equal on both.
    val step = tickStep(nx1 - nx0)
    return copy(
        curve = curvePieces(sorted, function::valueAt, poles, ny0, ny1),
        xMin = nx0,
        xMax = nx1,
        yMin = ny0,
        yMax = ny1,
        xTicks = ticks(nx0, nx1, step),
        yTicks = ticks(ny0, ny1, step),
        sameScale = true,
    )
}
