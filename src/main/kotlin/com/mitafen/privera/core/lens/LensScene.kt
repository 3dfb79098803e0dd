/*
 * Holds lens type, focus, object, optional image position and height, rays with steps, and the x
 * and y extents of the scene.
 */
package com.mitafen.privera.core.lens

data class LensScene(
    val kind: LensKind,
    val focus: Double,
    val objectX: Double,
    val objectHeight: Double,
    /** Image position & height, `null` when absent. */
    val imageX: Double?,
    val imageHeight: Double?,
    val imageStep: Int,
    val rays: List<Ray>,
    val xMin: Double,
    val xMax: Double,
    val yMax: Double,
    val imageOutside: Boolean,
)
