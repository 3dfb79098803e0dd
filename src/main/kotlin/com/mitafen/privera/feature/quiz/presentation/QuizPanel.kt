package com.mitafen.privera.feature.quiz.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.model.QuestionKind
import com.mitafen.privera.core.model.QuizItem
import com.mitafen.privera.core.quiz.AnswerInput
import com.mitafen.privera.core.reminders.NotificationPermission
import com.mitafen.privera.core.reminders.reminderTimeLabel

/** Minimum height of the panel's buttons. */
internal val BUTTON_HEIGHT: Dp = 48.dp

/**
 * The height of a Material 3 outlined text field with one line. The submit/skip button uses it so
 * it lines up with the field beside it.
 */
private val FIELD_HEIGHT: Dp = 56.dp

/**
 * The action area beneath the passage: its content follows the quiz phase — a hint, an answer
 * field, grade buttons, the verdict, or the closing buttons with an optional reminder offer.
 */
@Composable
fun QuizPanel(
  state: QuizContract.State,
  onSubmit: (String) -> Unit,
  onReveal: () -> Unit,
  onSkip: () -> Unit,
  onGrade: (Int) -> Unit,
  onNext: () -> Unit,
  onRetry: () -> Unit,
  onDone: () -> Unit,
  permission: NotificationPermission,
  onAcceptReminders: () -> Unit,
  onDeclineReminders: () -> Unit,
  onRemindersDenied: () -> Unit,
) {
  // Kept in a local val so the `is QuizContract.Phase.Answered` branch can smart-cast it and pass
  // it to Verdict as that type.
  val phase = state.phase
  // Nothing to act on while loading.
  if (phase == QuizContract.Phase.Loading) return
  val spacing = PriveraTheme.spacing

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(MaterialTheme.colorScheme.background),
  ) {
    HorizontalDivider(color = PriveraTheme.colors.hairline)
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = spacing.gutter, vertical = spacing.l),
      verticalArrangement = Arrangement.spacedBy(spacing.m),
    ) {
      when (phase) {
        // If there is no current item, nothing is shown in this phase; the same holds for
        // Revealed.
        QuizContract.Phase.Asking -> state.current?.let { item ->
          when (item.question.kind) {
            // Choices have no field on which to read or type the answer: tap the passage, or skip.
            QuestionKind.SINGLE -> Row(verticalAlignment = Alignment.CenterVertically) {
              // The weight pushes the skip button to the end of the row.
              PanelHint("Нажмите на верный вариант", Modifier.weight(1f))
              SkipButton(onSkip)
            }
            QuestionKind.SOLUTION -> Button(
              onClick = onReveal,
              modifier = Modifier.fillMaxWidth().height(BUTTON_HEIGHT),
            ) { Text("Показать решение") }
            // The field and the button are one thought: the button turns itself into "Не знаю"
            // when there is nothing yet to submit.
            else -> AnswerField(item, onSubmit, onSkip)
          }
        }
        QuizContract.Phase.Revealed -> state.current?.let { item ->
          PanelHint("Сколько баллов вы получили бы по критериям?")
          // One button for each whole grade from 0 to maxPoints, both ends included.
          GradeButtons(item.question.maxPoints, onGrade)
        }
        is QuizContract.Phase.Answered -> Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(spacing.s),
        ) {
          Verdict(state.current, phase, Modifier.weight(1f))
          Button(
            onClick = onNext,
            modifier = Modifier.height(BUTTON_HEIGHT),
          ) {
            // The last item leads to the summary rather than the next item.
            Text(if (state.isLast) "Итог" else "Далее")
          }
        }
        QuizContract.Phase.Finished -> {
          // Reminders are offered only when the state asks for it and the platform supports them.
          if (state.offerReminders && permission.supported) {
            ReminderOffer(
              minute = state.offerMinute,
              denied = state.offerDenied,
              // The permission answer decides which callback runs.
              onAccept = {
                permission.request { granted ->
                  if (granted) onAcceptReminders() else onRemindersDenied()
                }
              },
              onDecline = onDeclineReminders,
              onOpenSettings = remember(permission) { permission::openSystemSettings },
            )
          }
          // Retry is offered only when there were mistakes.
          if (state.mistakes.isNotEmpty()) {
            OutlinedButton(
              onClick = onRetry,
              modifier = Modifier.fillMaxWidth().height(BUTTON_HEIGHT),
            ) { Text("Повторить ошибки") }
          }
          Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().height(BUTTON_HEIGHT),
          ) { Text("Готово") }
        }
        QuizContract.Phase.Empty -> Button(
          onClick = onDone,
          modifier = Modifier.fillMaxWidth().height(BUTTON_HEIGHT),
        ) { Text("Назад") }
        QuizContract.Phase.Loading -> Unit
      }
    }
  }
}

/**
 * The reminder offer shown with the result: a question, then accept and decline, or a way to the
 * system settings once notifications are denied. The decline is a text button, not a second
 * filled one.
 */
@Composable
private fun ReminderOffer(
  minute: Int,
  denied: Boolean,
  onAccept: () -> Unit,
  onDecline: () -> Unit,
  onOpenSettings: () -> Unit,
) {
  val spacing = PriveraTheme.spacing
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(PriveraTheme.colors.card, MaterialTheme.shapes.medium)
      .border(1.dp, PriveraTheme.colors.hairline, MaterialTheme.shapes.medium)
      .padding(spacing.m),
    verticalArrangement = Arrangement.spacedBy(spacing.s),
  ) {
    Text("Напомнить, когда будет что повторить?", style = MaterialTheme.typography.bodyLarge)
    if (denied) {
      Text(
        "Уведомления запрещены в настройках телефона",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      TextButton(
        onClick = onOpenSettings,
        modifier = Modifier.heightIn(min = BUTTON_HEIGHT),
      ) { Text("Открыть настройки") }
    } else {
      Button(
        onClick = onAccept,
        modifier = Modifier.fillMaxWidth().heightIn(min = BUTTON_HEIGHT),
      ) {
        Text("Напоминать в ${reminderTimeLabel(minute)}")
      }
      TextButton(
        onClick = onDecline,
        modifier = Modifier.fillMaxWidth().heightIn(min = BUTTON_HEIGHT),
      ) { Text("Не сейчас") }
    }
  }
}

/** Instruction text for a phase that has no field standing beside it. */
@Composable
private fun PanelHint(line: String, modifier: Modifier = Modifier) {
  Text(
    line,
    modifier = modifier,
    style = MaterialTheme.typography.bodyMedium,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}

/** The Asking-phase skip for choice questions. */
@Composable
private fun SkipButton(onSkip: () -> Unit) {
  // Accessibility services read the full action.
  val skipWhat = "Не знаю — показать решение"
  TextButton(
    onClick = onSkip,
    modifier = Modifier.heightIn(min = BUTTON_HEIGHT).semantics { contentDescription = skipWhat },
  ) { Text("Не знаю") }
}

/** Whether the answer was right, or the grade given to a solution. */
@Composable
private fun Verdict(item: QuizItem?, answered: QuizContract.Phase.Answered, modifier: Modifier = Modifier) {
  val palette = PriveraTheme.colors
  // A null item gives no solution, so the caption falls back to correct, skipped or wrong.
  val solution = item?.question?.takeIf { it.kind == QuestionKind.SOLUTION }
  // A solution reads as the grade given to it.
  val caption = when {
    solution != null -> "Оценка ${answered.given} из ${solution.maxPoints}"
    answered.correct -> "Верно"
    answered.skipped -> "Без ответа"
    else -> "Неверно"
  }
  // The minimum height matches the Next button beside it, and the background fills that height.
  // wrapContentHeight then centres the text inside it, so the text sits in the middle of the box
  // rather than at its top.
  Text(
    caption,
    modifier = modifier
      .heightIn(min = BUTTON_HEIGHT)
      .background(
        if (answered.correct) palette.successContainer else palette.attentionContainer,
        MaterialTheme.shapes.medium,
      )
      .wrapContentHeight(Alignment.CenterVertically)
      .padding(horizontal = PriveraTheme.spacing.l, vertical = PriveraTheme.spacing.s),
    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
    color = if (answered.correct) palette.success else palette.attention,
    maxLines = 2,
  )
}

/** Grade buttons from 0 to [max]; more than six are split into two even rows. */
@Composable
fun GradeButtons(max: Int, onGrade: (Int) -> Unit) {
  val grades = (0..max).toList()
  // More than six grades split into rows of (size + 1) / 2. For example, max 6 gives 7 grades in
  // rows of 4 and 3, and max 9 gives 10 grades in two rows of 5. Max 5 or less stays on one row. A
  // negative max gives an empty list, so no rows are drawn.
  val rows = if (grades.size > 6) grades.chunked((grades.size + 1) / 2) else listOf(grades)
  Column(verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s)) {
    rows.forEach { row ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
        verticalAlignment = Alignment.Top,
      ) {
        row.forEach { grade -> GradeButton(grade, max, onGrade) }
        // Pad a shorter last row so its buttons keep the same width.
        repeat(rows.first().size - row.size) { Spacer(Modifier.weight(1f)) }
      }
    }
  }
}

@Composable
private fun RowScope.GradeButton(grade: Int, max: Int, onGrade: (Int) -> Unit) {
  // Accessibility services read the grade together with its maximum.
  val gradeLabel = "Оценка $grade из $max"
  val colors = PriveraTheme.colors
  // Equal weight gives every grade button in a row the same width.
  OutlinedButton(
    onClick = { onGrade(grade) },
    modifier = Modifier.weight(1f).height(BUTTON_HEIGHT).semantics { contentDescription = gradeLabel },
    shape = MaterialTheme.shapes.medium,
    // The card fill, so the row reads as buttons.
    colors = ButtonDefaults.outlinedButtonColors(
      containerColor = colors.card,
      contentColor = MaterialTheme.colorScheme.onSurface,
    ),
    border = BorderStroke(1.dp, colors.hairline),
    contentPadding = PaddingValues(
      horizontal = PriveraTheme.spacing.xs,
      vertical = PriveraTheme.spacing.s,
    ),
  ) {
    Text(text = "$grade", style = PriveraTheme.text.mono.copy(fontWeight = FontWeight.SemiBold))
  }
}

/**
 * The entry and its action in one row: the button beside the field swaps its label ([SwapLabel])
 * between "Ответить" and "Не знаю". [AnswerInput] filters what may be typed for the question kind.
 */
@Composable
private fun AnswerField(item: QuizItem, onSubmit: (String) -> Unit, onSkip: () -> Unit) {
  // Saveable, and reset for each new item.
  var typed by rememberSaveable(item.id) { mutableStateOf("") }
  val kind = item.question.kind

  Column(verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs)) {
    // Names the shape the answer is expected in.
    Text(
      when (kind) {
        QuestionKind.MULTIPLE -> "Номера цифрами"
        QuestionKind.NUMBER -> "Число"
        else -> "Ответ"
      },
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
    ) {
      OutlinedTextField(
        value = typed,
        // Keystrokes the kind could not accept are dropped ([AnswerInput]).
        onValueChange = { raw -> typed = AnswerInput.accept(kind, raw) },
        modifier = Modifier.weight(1f),
        textStyle = PriveraTheme.text.mono,
        placeholder = {
          if (kind == QuestionKind.MULTIPLE) {
            Text("например, 134", style = PriveraTheme.text.mono)
          }
        },
        keyboardOptions = KeyboardOptions(
          // A multiple choice is typed as digits.
          keyboardType = when (kind) {
            QuestionKind.MULTIPLE -> KeyboardType.Number
            QuestionKind.NUMBER -> KeyboardType.Decimal
            else -> KeyboardType.Text
          },
          imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { if (typed.isNotBlank()) onSubmit(typed) }),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
        colors = answerFieldColors(),
      )
      // Submit once something is typed, skip otherwise; semantics are cleared so only the
      // current action is announced.
      if (typed.isNotBlank()) {
        // The text is submitted as typed, untrimmed. Text made only of spaces counts as blank, so
        // it shows the skip button instead, and Done does nothing.
        Button(
          onClick = { onSubmit(typed) },
          modifier = Modifier.height(FIELD_HEIGHT).clearAndSetSemantics { contentDescription = "Ответить" },
          shape = MaterialTheme.shapes.medium,
        ) {
          SwapLabel(skip = false)
        }
      } else {
        OutlinedButton(
          onClick = onSkip,
          modifier = Modifier.height(FIELD_HEIGHT).clearAndSetSemantics { contentDescription = "Не знаю — показать решение" },
          shape = MaterialTheme.shapes.medium,
        ) {
          SwapLabel(skip = true)
        }
      }
    }
  }
}

/** Both labels occupy the same box and opacity shows one, so the button keeps its width. */
@Composable
private fun SwapLabel(skip: Boolean) {
  // A Box sizes to its larger child, so the button is as wide as the longer label whichever one is
  // showing.
  Box(contentAlignment = Alignment.Center) {
    Text("Ответить", modifier = Modifier.alpha(if (skip) 0f else 1f))
    Text("Не знаю", modifier = Modifier.alpha(if (skip) 1f else 0f))
  }
}

/** Colors for the answer field. */
@Composable
internal fun answerFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
  focusedContainerColor = PriveraTheme.colors.card,
  unfocusedContainerColor = PriveraTheme.colors.card,
  unfocusedBorderColor = PriveraTheme.colors.hairline,
  focusedPlaceholderColor = PriveraTheme.colors.muted,
  unfocusedPlaceholderColor = PriveraTheme.colors.muted,
)
