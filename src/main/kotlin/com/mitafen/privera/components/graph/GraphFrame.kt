package com.mitafen.privera.components.graph

import com.mitafen.privera.core.graph.GraphSketch

/** The plotting rectangle and the real↔pixel mapping onto it. Y is inverted —
 *  pixels grow downward, maths grows upward. */
class GraphFrame(
    val graph: GraphSketch,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    /**
     * Maps xMin to left and xMax to left + width; equal bounds make the division infinite or NaN.
     */
    fun px(x: Double): Float =
        left + ((x - graph.xMin) / (graph.xMax - graph.xMin) * width).toFloat()
    /**
     * yMax maps to top, yMin to top + height.
     */
    fun py(y: Double): Float =
        top + ((graph.yMax - y) / (graph.yMax - graph.yMin) * height).toFloat()
    /** Inverse of [px]. */
    fun x(px: Float): Double = graph.xMin + (px - left) / width * (graph.xMax - graph.xMin)
    /** Inverse of [py]. */
    fun y(py: Float): Double = graph.yMax - (py - top) / height * (graph.yMax - graph.yMin)
}
