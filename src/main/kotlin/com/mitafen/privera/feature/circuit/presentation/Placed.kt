package com.mitafen.privera.feature.circuit.presentation

import androidx.compose.ui.geometry.Rect
import com.mitafen.privera.core.circuit.Part

/**
 * Блок схемы: часть [part], её прямоугольник [rect] на полотне и вложенные блоки [children].
 */
internal data class Placed(val part: Part, val rect: Rect, val children: List<Placed>)
