package com.mitafen.privera.core.graph

/**
 * Модель эскиза графика функции: ломаные линии кривой и осевые засечки.
 *
 * [curve] — список ломаных, на которые разбита кривая.
 * В координатах мира: [xMin]…[xMax] вдоль оси X, [yMin]…[yMax] вдоль оси Y.
 *
 * [sameScale] — равенство масштабов осей.
 * [segment] — отрезок [a, b] или null.
 */
data class GraphSketch(
    val curve: List<List<GraphPoint>>,
    val xMin: Double,
    val xMax: Double,
    val yMin: Double,
    val yMax: Double,
    val xTicks: List<Tick>,
    val yTicks: List<Tick>,
    val marks: List<GraphMark>,
    val segment: Pair<Double, Double>?,
    val function: GraphFunction,
    val asymptotes: List<Asymptote>,
    val sameScale: Boolean,
    val title: String = "График функции",
    val valueName: String = "f(x)",
)
