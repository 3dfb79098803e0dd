/*
 * Draws one tappable cell of a lazy number row from a task list, the view state and three colour
 * palettes. The row calls it once per index; it reads that task and derives three flags from it:
 * current, answered and solution. Those flags pick the ground, number colour and outline, each by
 * a fixed priority, and the spoken state. Tapping the cell passes its index to onGo.
 */
package com.mitafen.privera.feature.variant.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.designsystem.PriveraColors
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.feature.variant.presentation.VariantContract.State
import com.mitafen.privera.feature.variant.presentation.VariantContract.Task

/**
 * A numbered cell of the overview row. The current cell is inverted,
 * answered cells take the subject's colours and solution questions get
 * a heavier outline in the subject's ink.
 *
 * The cell's outcome is announced as its state description; the
 * visible number is its label.
 */
internal class NumberRowItemContent(
  private val items: List<Task>,
  private val state: State,
  private val scheme: ColorScheme,
  private val subjectColors: SubjectColors,
  private val priveraColors: PriveraColors,
  private val onGo: (Int) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must lie within items, or the lookup throws.
    val task = items[index]
    val answered = task.answered
    val solution = task.item.question.kind == QuestionKind.SOLUTION
    val current = index == state.index
    // Current wins over answered. If state.index is 3 and task 3 is answered, the ground is still
    // onSurface.
    val ground =
      when {
        current -> scheme.onSurface
        answered -> subjectColors.container
        else -> priveraColors.card
      }
    val number =
      when {
        current -> scheme.surface
        // A solution question gets the subject ink on its number even without an answer, while its
        // ground stays the card colour.
        answered || solution -> subjectColors.content
        else -> scheme.onSurfaceVariant
      }
    val edge =
      when {
        current -> BorderStroke(1.dp, scheme.onSurface)
        // Current is checked first, so the current solution cell gets the thin onSurface edge, not
        // the 2 dp ink edge.
        solution -> BorderStroke(2.dp, subjectColors.content)
        else -> BorderStroke(1.dp, priveraColors.hairline)
      }
    // Clipping before background makes the ground follow the small shape, and the border uses the
    // same shape. Selected marks the current cell for accessibility as a tab.
    Box(
      modifier =
        Modifier
          .size(PriveraTheme.spacing.touch)
          .clip(MaterialTheme.shapes.small)
          .background(ground)
          .border(edge, MaterialTheme.shapes.small)
          .selectable(
            selected = current,
            role = Role.Tab,
            onClick = { onGo(index) },
          ).semantics {
            // Solution is tested before answered, so an answered solution question is announced
            // with the draft-solution phrase.
            stateDescription =
              when {
                solution -> "решение на черновике"
                answered -> "есть ответ"
                else -> "без ответа"
              }
          },
      contentAlignment = Alignment.Center,
    ) {
      // The label shows the task's own number, not its list index.
      Text(
        text = task.number.toString(),
        color = number,
        style = PriveraTheme.text.mono.copy(fontWeight = FontWeight.SemiBold),
      )
    }
  }
}
