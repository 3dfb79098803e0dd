package com.mitafen.privera.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** App-specific color tokens, including per-subject and element palettes. */
@Immutable
data class PriveraColors(
  val isDark: Boolean,
  val muted: Color,
  val hairline: Color,
  val paperGrid: Color,
  val card: Color,
  val well: Color,
  val attention: Color,
  val attentionContainer: Color,
  val scanPaper: Color,
  val scanInk: Color,
  val supportHeart: Color,
  val supportPlate: Color,
  val supportLevelHeart: Color,
  val success: Color,
  val successContainer: Color,
  val math: SubjectColors,
  val physics: SubjectColors,
  val chemistry: SubjectColors,
  val russian: SubjectColors,
  val informatics: SubjectColors,
  val biology: SubjectColors,
  val elements: ElementColors,
) {
  // Palette by subject slug; unknown slugs fall back to math.
  fun subject(slug: String): SubjectColors =
    when (slug) {
      "physics" -> physics
      "biology" -> biology
      "math" -> math
      "chemistry" -> chemistry
      "russian" -> russian
      "informatics" -> informatics
      else -> math
    }
}
