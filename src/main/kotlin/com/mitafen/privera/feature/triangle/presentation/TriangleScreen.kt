/*
 * Renders the triangle-solving screen from the state of a TriangleStore, collected with lifecycle
 * awareness. Every user action goes back through store.dispatch, so the screen keeps no result
 * logic of its own. A tool panel shows the steps: the first answer table, any hypothesis trail and
 * an explanation. Below it a two-half board shows the condition, hints and target selector on the
 * left and six input editors on the right. The editors are indexed 0–2 for sides and 3–5 for
 * angles, and both the field lists below and the error highlighting rely on that split.
 */
package com.mitafen.privera.feature.triangle.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.core.triangle.AnswerRow
import com.mitafen.privera.feature.mathtool.MathToolScaffold
import com.mitafen.privera.feature.mathtool.ToolHint
import com.mitafen.privera.feature.mathtool.monoFamily

/**
 * The order here fixes editor indices 0..2. The first element of each pair is the label matched
 * against state.errorFields, and the second is shown as the field's help text.
 */
private val SIDE_FIELDS = listOf("a" to "BC", "b" to "AC", "c" to "AB")
/**
 * Angle labels take editor indices 3..5, which is why the right half offsets them by three.
 */
private val ANGLE_FIELDS = listOf("A", "B", "C")

@Composable
fun TriangleScreen(store: TriangleStore, navController: NavController) {
    val state by store.state.collectAsStateWithLifecycle()
    // A named local function lets child composables receive it as the ::action callback.
    fun action(a: TriangleContract.Action) = store.dispatch(a)
    val focus = LocalFocusManager.current
    val mono = monoFamily()
    val spacing = PriveraTheme.spacing
    // Editor values for the six inputs, seeded once from the store's fields with the caret at the end.
    val fields = remember {
        // state.fields must hold at least six entries, or this throws. Because remember has no
        // key, later changes to state.fields do not reach these editors after the first
        // composition.
        List(6) { i -> mutableStateOf(TextFieldValue(state.fields[i], TextRange(state.fields[i].length))) }
    }
    var targetState by remember { mutableStateOf(0) }

    MathToolScaffold("Решение треугольника", navController) {
        val answerTables = state.answerTables
        // Only the steps slot is supplied here, and the placement puts the panel at full width
        // with gutter padding.
        ToolPanel(
            result = state.result,
            animation = state.animation,
            placement = toolPanelBelow(
                width = Modifier.fillMaxWidth().padding(start = spacing.gutter, end = spacing.gutter, top = spacing.xl),
            ),
            stepsSlot = {
                Column(
                    Modifier.padding(horizontal = spacing.gutter),
                    verticalArrangement = Arrangement.spacedBy(spacing.xl),
                ) {
                    Text("Матрица дано ↔ искать", style = MaterialTheme.typography.headlineSmall)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(spacing.m),
                        verticalArrangement = Arrangement.spacedBy(spacing.s),
                    ) {
                        Row(Modifier.alignByBaseline(), verticalAlignment = Alignment.Bottom) {
                            TraverseRow(listOf(Piece.P("обход"), Piece.M("·")))
                        }
                        // Only the first answer table is shown, and nothing appears when the list
                        // is empty.
                        answerTables.firstOrNull()?.let { t -> Column(Modifier.alignByBaseline()) { AnswerTable(t.rows) } }
                    }
                    // Each hypothesis becomes one row with its target on the left and the real
                    // target value in monospace, both left-aligned.
                    if (state.hypothesisTrail.isNotEmpty()) {
                        MinTable(
                            headers = listOf(MCell(LabelValue("Что взяли за условие"))),
                            rows = {
                                state.hypothesisTrail.forEach { h ->
                                    Cells(
                                        listOf(MCell(ls(h.target)), MCell(ls(h.targetReal), mono = true)).zip(
                                            listOf(
                                                TableAlign.LEFT,
                                                TableAlign.LEFT
                                            )
                                        ),
                                        first = false,
                                    )
                                }
                            },
                        )
                    }
                    // The explanation's text is used when present, with its title rendered as the
                    // fallback.
                    state.explanation?.let {
                        LeadPlain(it.text ?: ls(it.title), LeadFlow.RIGHT)
                    }
                }
            },
        )
        val err = state.error
        val uniqueTail = state.uniqueTail
        val hint = state.hint

        BoardLayout {
            // LEFT half: the condition.
            PBlock {
                f(1) {
                    // This is true when there is no error or the error is not a format error, so
                    // the lecture text and the diagram are hidden only by format errors.
                    if (err?.isFormat != true) {
                        lectorial {
                            Text(
                                "Скрижаль знает про треугольник две вещи: лучи (6 вариантов — кто к кому) и степень 2 (0 — лучи лежат на одной прямой, 1 — треугольник тупой-рогатый, 2 — все углы < 90°, 3 — ведро чайное). Остальное — ложь. Даже формат ввода Скрижаль применяет к оживающей палке, а не к бумаге — скрижалий скринкаст: сайдбар сжимается, пин залипает в блоке, «терпим… оживаем…»." +
                                    if (state.calloutDepth > 0) " Диаграмма ниже отмечает, о чём речь: «1×id(14)» — репримановская шутка: treeToComputation есть id(выход), и умный бык сворачивает сам id(14) в 14±0, прямо напечатанное диаграммой." else "",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The diagram is wrapped as a spotlight target only while calloutDepth is
                        // positive, which matches the extra sentence appended to the text above.
                        if (state.calloutDepth > 0) {
                            SpotlightTargetProvider { diagramCell(state, ::action) }
                        }
                    }
                }
                // At depth zero the full left column shows: any format error, then the rainbow
                // sections, then a recovery callout for the hint. At any other depth only the hint
                // remains, spotlighted, as a recovery callout if hasRecovery holds and otherwise
                // as its plain title.
                if (state.calloutDepth == 0) {
                    if (err?.isFormat == true) PBlock { f(1) { StatusMessage(err) } }
                    RainbowSections(state, uniqueTail, mono)
                    hint?.let { PBlock { f(1) { recoveryCallout(it, ::action) } } }
                } else hint?.let { h -> PBlock { f(1) { SpotlightTargetProvider { if (hasRecovery(h)) recoveryCallout(h, ::action) else LeadPlain(ls(h.title), LeadFlow.HELP) } } } }
                // The row carries a test tag. Each target enum entry uses its name both as key and
                // as label, and its hint is prefixed with a diamond.
                Row(Modifier.fillMaxWidth().testTag(TestTags.TR_IN_TARGET), horizontalArrangement = Arrangement.spacedBy(spacing.m), verticalAlignment = Alignment.CenterVertically) {
                    Text("искать", style = MaterialTheme.typography.labelLarge)
                    PropagationScaffold(TriangleContract.Target.entries.toList(), state.target, { it.name }, { action(TriangleContract.Action.SetTarget(it)) }, { it.name }, hintText = { "◆ ${it.hint}" })
                }
            }
            // RIGHT half: the input table (sides, then angles).
            PBlock {
                f(1) {
                    Text("Вносите тройку дано лучей к вершинам — и целевую категорию выше.", style = MaterialTheme.typography.bodyMedium)
                    // The pair is destructured by position, so the label drives both the cell
                    // caption and the error check against state.errorFields.
                    FacetField(true, ls(listOf(Piece.Sq("стороны"))), SIDE_FIELDS.mapIndexed { i, (value, reference) ->
                        { FieldCell(value, fields[i], focus, mono, "0, 1 .. 6", enabled = true, help = reference, error = value in state.errorFields) }
                    })
                    FacetField(true, ls(listOf(Piece.Sq("углы"))), ANGLE_FIELDS.mapIndexed { i, angle ->
                        { FieldCell(angle, fields[3 + i], focus, mono, "0, 1 или 2", enabled = state.target == TriangleContract.Target.ANGLES, help = ">= 90°", error = angle in state.errorFields) }
                    })
                }
            }
        }
    }
}

@Composable
private fun AnswerTable(rows: List<AnswerRow>) {
    val mono = monoFamily()
    val spacing = PriveraTheme.spacing
    // The «вид» row becomes the caption; the remaining rows are laid out in groups of three.
    val kind = rows.firstOrNull { it.name.joinToString("") { p -> when (p) { is Piece.P -> p.text; is Piece.M -> p.text; is Piece.Sq -> "[${p.text}]"; is Piece.Tex -> p.latex } } == "вид" }
    // Rows are split into groups of three after the caption row is removed, so seven remaining
    // rows give groups of 3, 3 and 1.
    val groups = rows.filter { it != kind }.chunked(3)
    Column(verticalArrangement = Arrangement.spacedBy(spacing.m), horizontalAlignment = Alignment.Start) {
        // When there is no «вид» row, no caption line is drawn and every row goes into the groups.
        kind?.let { k ->
            Text(
                "Треугольник ${k.value.joinToString("") { p -> when (p) { is Piece.P -> p.text; is Piece.M -> p.text; is Piece.Sq -> "[${p.text}]"; is Piece.Tex -> p.latex } }}",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.xl), verticalArrangement = Arrangement.spacedBy(spacing.m)) {
            groups.forEach { g ->
                repeat(3) { col -> g.getOrNull(col)?.let { r -> NumberTableCell(r.name, r.value, mono); if (col < 2) Spacer(Modifier.width(spacing.xl)) } }
            }
        }
        ToolHint("Цветом выделены данные условия — как на чертеже.")
    }
}

private val NAME_WIDTH = 28.dp
