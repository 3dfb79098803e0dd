/*
 * Renders the information-volume calculator: a mode switch, the input fields for the chosen mode,
 * a volume unit picker and a hint, followed by either a message or a worked solution. All data
 * comes from the store's state flow, and every user action is sent back to the store as an
 * InfoVolumeContract.Intent, so the screen never computes results itself. Tab and step-button
 * actions clear keyboard focus before dispatching, but typing in a field dispatches directly. The
 * solution can be revealed step by step: a null step shows everything, and a number limits the
 * view to blocks up to that step.
 */
package com.mitafen.privera.feature.infovolume.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.StepControls
import com.mitafen.privera.components.annotated
import com.mitafen.privera.core.calculus.markup
import com.mitafen.privera.core.infovolume.InfoBlock
import com.mitafen.privera.core.infovolume.InfoField
import com.mitafen.privera.core.infovolume.InfoInput
import com.mitafen.privera.core.infovolume.InfoMode
import com.mitafen.privera.core.infovolume.InfoResult
import com.mitafen.privera.core.infovolume.InfoUnit
import com.mitafen.privera.core.infovolume.Relation
import com.mitafen.privera.core.infovolume.SpeedUnit
import com.mitafen.privera.core.infovolume.TimeUnit
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SegmentedTabs
import com.mitafen.privera.designsystem.components.AnswerCard
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.ToolMessage
import com.mitafen.privera.feature.mathtool.LabeledNumberField
import com.mitafen.privera.feature.mathtool.mathText
import com.mitafen.privera.feature.mathtool.monoFamily
import com.mitafen.privera.feature.mathtool.ToolTable
import com.mitafen.privera.navigation.InfoVolumeRoute

@Composable
fun InfoVolumeScreen(route: InfoVolumeRoute, store: InfoVolumeStore, navController: NavController) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value afterwards.
    val state by store.state.collectAsStateWithLifecycle()
    val focus = LocalFocusManager.current
    val spacing = PriveraTheme.spacing
    val scheme = MaterialTheme.colorScheme
    val subject = PriveraTheme.colors.informatics
    val accent = subject.content
    val mono = monoFamily()
    val input = state.input
    val mode = state.mode

    // Keyed on route, so Open runs when the screen first enters composition and again only if the
    // route changes; ordinary recompositions do not reset the mode the user picked.
    LaunchedEffect(route) { store.dispatch(InfoVolumeContract.Intent.Open(route.mode)) }

    // Used for discrete choices such as tabs and step buttons, so the keyboard closes and the
    // focused field loses focus before the state changes. Text edits call store.dispatch directly
    // so typing keeps focus.
    fun clearAndDispatch(intent: InfoVolumeContract.Intent) {
        focus.clearFocus()
        store.dispatch(intent)
    }

    MathToolScaffold("Информационный объём", navController, subject) {

        // The tab index maps back to InfoMode.entries by position, which works because the labels
        // list is built from the same entries in the same order.
        SegmentedTabs(
            labels = InfoMode.entries.map { it.title },
            selected = mode.ordinal,
            onSelect = { clearAndDispatch(InfoVolumeContract.Intent.SetMode(InfoMode.entries[it])) },
        )

        // Only a Problem with incomplete false marks a field as erroneous; an incomplete problem
        // is shown below in a neutral colour and leaves every field unmarked.
        val problem = (state.result as? InfoResult.Problem)?.takeIf { !it.incomplete }

        // An ASCII keyboard with autocorrect off, because the hints invite expressions like 2^19
        // or 26 + 10 rather than plain digits.
        val keys = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Next,
        )
        // Next moves focus to the field below. Only the VOLUME field switches its IME action to
        // Done, and Done clears focus.
        val next = KeyboardActions(
            onDone = { focus.clearFocus() },
            onNext = { focus.moveFocus(FocusDirection.Down) },
        )

        // Local helper that reads the field's text through valueOf and turns every edit into a
        // SetField intent. The field is flagged as an error when the current complete problem
        // names it; for example, a problem with field POWER outlines only the POWER input.
        @Composable
        fun field(field: InfoField, label: String, modifier: Modifier = Modifier) = LabeledNumberField(
            value = valueOf(input, field),
            label = label,
            onValueChange = { store.dispatch(InfoVolumeContract.Intent.SetField(field, it)) },
            keyboard = if (field == InfoField.VOLUME) keys.copy(imeAction = ImeAction.Done) else keys,
            modifier = modifier,
            actions = next,
            isError = problem?.field == field,
        )

        CardGroup {
            Column(Modifier.padding(spacing.l), verticalArrangement = Arrangement.spacedBy(spacing.m)) {
                // Puts two cells side by side with equal weight, so each takes half the row.
                // Bottom alignment lines up a text field and a tab strip even though their heights
                // differ.
                @Composable
                fun pair(left: @Composable (Modifier) -> Unit, right: @Composable (Modifier) -> Unit) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(spacing.s),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        left(Modifier.weight(1f))
                        right(Modifier.weight(1f))
                    }
                }

                // A time field paired with its unit tabs, used by TRANSFER; SOUND builds its own
                // three-cell row instead.
                @Composable
                fun timeRow() = pair(
                    { m -> field(InfoField.TIME, "Время", m) },
                    { m ->
                        TimeTabs(input.timeUnit, m) {
                            clearAndDispatch(InfoVolumeContract.Intent.SetTimeUnit(it))
                        }
                    },
                )

                // Several modes reuse the same InfoField, such as DEPTH, POWER and COUNT. Because
                // valueOf reads one shared InfoInput without regard to mode, a value typed in one
                // mode still appears when the user switches to another mode that shows that field.
                when (mode) {
                    InfoMode.TEXT -> {
                        field(InfoField.COUNT, "Символов")
                        pair(
                            { m -> field(InfoField.DEPTH, "Вес символа, бит", m) },
                            { m -> field(InfoField.POWER, "Мощность алфавита", m) },
                        )
                    }
                    InfoMode.IMAGE -> {
                        pair(
                            { m -> field(InfoField.WIDTH, "Ширина, пикс.", m) },
                            { m -> field(InfoField.HEIGHT, "Высота, пикс.", m) },
                        )
                        pair(
                            { m -> field(InfoField.DEPTH, "Глубина цвета, бит", m) },
                            { m -> field(InfoField.POWER, "Цветов", m) },
                        )
                    }
                    InfoMode.SOUND -> {
                        pair(
                            { m -> field(InfoField.RATE, "Частота, кГц", m) },
                            { m -> field(InfoField.DEPTH, "Глубина, бит", m) },
                        )
                        // Three cells of weight 1f each, so channels, time and the time unit tabs
                        // each take a third of the row.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(spacing.s),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            field(InfoField.CHANNELS, "Каналов", Modifier.weight(1f))
                            field(InfoField.TIME, "Время", Modifier.weight(1f))
                            TimeTabs(input.timeUnit, Modifier.weight(1f)) {
                                clearAndDispatch(InfoVolumeContract.Intent.SetTimeUnit(it))
                            }
                        }
                    }
                    InfoMode.TRANSFER -> {
                        pair(
                            { m -> field(InfoField.SPEED, "Скорость", m) },
                            { m ->
                                SegmentedTabs(
                                    labels = SpeedUnit.entries.map { it.title },
                                    selected = input.speedUnit.ordinal,
                                    onSelect = { clearAndDispatch(InfoVolumeContract.Intent.SetSpeedUnit(SpeedUnit.entries[it])) },
                                    modifier = m,
                                )
                            },
                        )
                        timeRow()
                    }
                    InfoMode.PASSWORDS -> {
                        pair(
                            { m -> field(InfoField.LENGTH, "Длина пароля", m) },
                            { m -> field(InfoField.POWER, "Мощность алфавита", m) },
                        )
                        pair(
                            { m -> field(InfoField.COUNT, "Паролей", m) },
                            { m -> field(InfoField.EXTRA, "Сведения, байт", m) },
                        )
                    }
                }

                // PASSWORDS offers only BYTE and KB, while every other mode offers every InfoUnit.
                val choices = units(mode)
                if (mode == InfoMode.PASSWORDS) {
                    pair(
                        { m -> field(InfoField.VOLUME, "Память на все", m) },
                        { m ->
                            SegmentedTabs(
                                labels = choices.map { it.title },
                                selected = choices.indexOf(input.volumeUnit).coerceAtLeast(0),
                                onSelect = { clearAndDispatch(InfoVolumeContract.Intent.SetVolumeUnit(choices[it])) },
                                modifier = m,
                            )
                        },
                    )
                    // Relation tabs appear only in PASSWORDS mode; the other modes never show or
                    // change input.relation.
                    SegmentedTabs(
                        labels = Relation.entries.map { it.title },
                        selected = input.relation.ordinal,
                        onSelect = { clearAndDispatch(InfoVolumeContract.Intent.SetRelation(Relation.entries[it])) },
                    )
                } else {
                    field(InfoField.VOLUME, "Объём")
                    SegmentedTabs(
                        labels = choices.map { it.title },
                        selected = choices.indexOf(input.volumeUnit).coerceAtLeast(0),
                        onSelect = { clearAndDispatch(InfoVolumeContract.Intent.SetVolumeUnit(choices[it])) },
                    )
                }
                // The hint text depends only on the mode, not on what the user has entered.
                ToolHint(hint(mode))
            }
        }

        // Result values other than Problem and Done render nothing below the input card.
        when (val current = state.result) {
            is InfoResult.Problem -> ToolMessage(
                current.message,
                if (current.incomplete) scheme.onSurfaceVariant else PriveraTheme.colors.attention,
            )
            is InfoResult.Done -> {
                val layout = current.layout
                val step = state.step

                // Without a current step everything is shown; otherwise only steps up to it.
                fun visible(s: Int) = step == null || s <= step

                // The block belonging to the current step is drawn in the subject accent colour.
                // With no current step, everything uses the normal text colour.
                fun color(s: Int) = if (step != null && s == step) accent else scheme.onSurface

                layout.blocks.forEach { block -> when (block) {
                    is InfoBlock.Formula -> {
                        // Lines are filtered before the card is drawn, so a formula block whose
                        // lines all belong to later steps is left out entirely rather than shown
                        // as an empty card.
                        val lines = block.lines.filter { visible(it.step) }
                        if (lines.isNotEmpty()) CardGroup {
                            lines.forEachIndexed { index, line ->
                                if (index > 0 && line.step != lines[index - 1].step) {
                                    GroupDivider(Modifier.padding(horizontal = spacing.l))
                                }
                                Text(
                                    text = mathText(annotated(line.pieces), mono),
                                    color = color(line.step),
                                    style = PriveraTheme.text.formula,
                                    modifier = Modifier.padding(horizontal = spacing.l, vertical = 6.dp),
                                )
                            }
                        }
                    }
                    is InfoBlock.Table -> if (visible(block.step)) {
                        // A table is shown as a whole or not at all, and its highlight colour
                        // follows the same current-step rule as the formula lines.
                        CardGroup {
                            Box(Modifier.padding(spacing.m)) {
                                ToolTable(
                                    headers = block.headers,
                                    rows = block.rows,
                                    highlight = color(block.step),
                                )
                            }
                        }
                    }
                } }

                // The answer appears when all steps are shown or when the step has reached
                // captions.size. For example, with three captions the answer shows at step 3, past
                // the last caption index of 2.
                if (step == null || step == layout.captions.size) {
                    AnswerCard {
                        Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
                            layout.answer.forEach { line ->
                                Text(
                                    text = mathText(annotated(markup(line)), mono),
                                    color = scheme.onSurface,
                                    style = PriveraTheme.text.formula,
                                )
                            }
                        }
                    }
                }
                // The controls only dispatch intents. Any step change comes back through
                // state.step on the next recomposition.
                StepControls(
                    captions = layout.captions,
                    step = step,
                    onStart = { clearAndDispatch(InfoVolumeContract.Intent.StartSteps) },
                    onBack = { clearAndDispatch(InfoVolumeContract.Intent.Back) },
                    onNext = { clearAndDispatch(InfoVolumeContract.Intent.Next) },
                    onShowAll = { clearAndDispatch(InfoVolumeContract.Intent.ShowAll) },
                )
            }
        }
    }
}

/**
 * A tab strip for time units that reports the selection by mapping the tab index to
 * TimeUnit.entries by position.
 */
@Composable
private fun TimeTabs(unit: TimeUnit, modifier: Modifier, onSelect: (TimeUnit) -> Unit) {
    SegmentedTabs(
        labels = TimeUnit.entries.map { it.title },
        selected = unit.ordinal,
        onSelect = { onSelect(TimeUnit.entries[it]) },
        modifier = modifier,
    )
}

/**
 * The when is used as an expression, so it must cover every InfoField. A new enum entry will not
 * compile until it is mapped to an input property here.
 */
private fun valueOf(input: InfoInput, field: InfoField): String = when (field) {
    InfoField.COUNT -> input.count
    InfoField.WIDTH -> input.width
    InfoField.HEIGHT -> input.height
    InfoField.RATE -> input.rate
    InfoField.DEPTH -> input.depth
    InfoField.POWER -> input.power
    InfoField.TIME -> input.time
    InfoField.CHANNELS -> input.channels
    InfoField.SPEED -> input.speed
    InfoField.LENGTH -> input.length
    InfoField.EXTRA -> input.extra
    InfoField.VOLUME -> input.volume
}

/**
 * The PASSWORDS list is a fixed subset, so positions in it do not match InfoUnit ordinals. That is
 * why callers look up tabs with indexOf rather than ordinal.
 */
private fun units(mode: InfoMode): List<InfoUnit> =
    if (mode == InfoMode.PASSWORDS) listOf(InfoUnit.BYTE, InfoUnit.KB) else InfoUnit.entries

/**
 * Each mode's hint is placed after a shared sentence saying the tool will work out whichever field
 * is left empty.
 */
private fun hint(mode: InfoMode): String {
    val what = when (mode) {
        InfoMode.TEXT -> "Символы можно записать произведением: 64 · 40 · 64. Вес — бит на символ или мощность алфавита."
        InfoMode.IMAGE -> "Глубина цвета — бит на пиксель; можно вместо неё вписать число цветов палитры."
        InfoMode.SOUND -> "Моно — 1 канал, стерео — 2, квадро — 4. Частота в кГц: 44,1."
        InfoMode.TRANSFER -> "В Кбите 1024 бита. Степень пишется так: 2^19, произведение — 1024 * 768 * 16."
        InfoMode.PASSWORDS -> "Алфавит можно сложить: 26 + 10. Нет дополнительных сведений — оставьте поле пустым."
    }
    return "Пустое поле инструмент найдёт. $what"
}
