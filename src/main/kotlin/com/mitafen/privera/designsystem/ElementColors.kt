package com.mitafen.privera.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Element-block accent colors for the periodic table. */
@Immutable
data class ElementColors(
  val main: Color,
  val side: Color,
  val p: Color,
  val d: Color,
  val f: Color,
  val nonmetal: Color,
)
