package com.mitafen.privera.feature.mathtool

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.components.SubjectAccent
import com.mitafen.privera.designsystem.SubjectColors
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel

/** Math glyphs that [mathText] sets in the mono family. */
const val STIX_GAPS = "√≈≠→∞≤≥∈∓"

/** Short Latin functions a calculator set upright; any other run is a variable, set italic. */
private val UPRIGHT_WORDS = setOf(
    "ln",
    "lg",
    "log",
    "sin",
    "cos",
    "tg",
    "ctg",
    "arcsin",
    "arccos",
    "arctg",
    "arcctg",
    "max",
    "min",
    "sqrt",
    "abs",
)

/** Monospaced family the tool flows share. */
@Composable
fun monoFamily(): FontFamily = PriveraTheme.text.mono.fontFamily ?: FontFamily.Monospace

/**
 * Styles a mathematical string typographically: Latin runs become italic variables while the
 * function names in [UPRIGHT_WORDS] stay upright, and the [STIX_GAPS] glyphs adopt the mono family.
 * Keeps the styles already in [annotatedString].
 */
fun mathText(annotatedString: AnnotatedString, mono: FontFamily): AnnotatedString = buildAnnotatedString {
    val source = annotatedString
    // The source is appended first so its existing spans are kept, and the text stays identical,
    // so the indices below address the same characters when styles are added on top.
    append(source)
    val text = source.text
    var i = 0
    // Every branch advances i at least once, so the loop always ends. Characters that are neither
    // Latin letters nor listed glyphs keep only the styles from the source.
    while (i < text.length) {
        val c = text[i]
        when {
            c.isLatinLetter() -> {
                val from = i
                // The whole Latin run is consumed before the lookup, so only exact names stay
                // upright: in "sin x" the "sin" stays upright and the "x" turns italic, while
                // "sinx" is one run outside the set and turns italic entirely.
                while (i < text.length && text[i].isLatinLetter()) i++
                if (text.substring(from, i) !in UPRIGHT_WORDS) {
                    addStyle(SpanStyle(fontStyle = FontStyle.Italic), from, i)
                }
            }
            c in STIX_GAPS -> {
                val from = i
                // Adjacent glyphs such as "≤∞" share one span instead of getting one per
                // character.
                while (i < text.length && text[i] in STIX_GAPS) i++
                addStyle(SpanStyle(fontFamily = mono), from, i)
            }
            else -> i++
        }
    }
}

/** [mathText] of this text. */
@JvmName("mathTextOf")
fun AnnotatedString.mathText(mono: FontFamily): AnnotatedString = mathText(this, mono)

/** Whether [this] is an ASCII Latin letter. */
private fun Char.isLatinLetter(): Boolean =
    this in 'a'..'z' || this in 'A'..'Z'

/**
 * Scaffold shared by every tool: a notebook header with the small "Инструмент" eyebrow, a
 * horizontal gutter, vertical rhythm, and taps outside a field dismissing the keyboard.
 *
 * [subject] tints the header and wraps the content in [SubjectAccent]; when it is null the header
 * uses the math colours and the content is shown as is.
 */
@Composable
fun MathToolScaffold(
    title: String,
    navController: NavController,
    subject: SubjectColors? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The focus manager is read during composition because the tap handler below runs outside it.
    val focus = LocalFocusManager.current
    val s = PriveraTheme.spacing
    Scaffold(
        topBar = {
            val accent = subject ?: PriveraTheme.colors.math
            NotebookHeader(
                title = title,
                eyebrow = "Инструмент",
                color = accent.content,
                navigation = { BackButton { navController.popBackStack() } },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        val flow: @Composable () -> Unit = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding)
                    .imePadding()
                    .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = s.gutter, vertical = s.xl),
                verticalArrangement = Arrangement.spacedBy(s.l),
                content = content,
            )
        }
        // Only a non-null subject adds the SubjectAccent wrapper; the same flow lambda is used in
        // both cases, so the layout does not change.
        if (subject == null) flow() else SubjectAccent(subject, flow)
    }
}

/**
 * A material field with a small persistent top label; numeric or free, by the caller's options.
 * Other names: onValueChange for [onChange], keyboard for [keyboardOptions], imeActions and actions
 * for [keyboardActions], error for [isError].
 */
@Composable
fun LabeledNumberField(
    value: String,
    label: String,
    onChange: ((String) -> Unit)? = null,
    keyboardOptions: KeyboardOptions? = null,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions? = null,
    textStyle: TextStyle = PriveraTheme.text.monoLarge,
    isError: Boolean = false,
    onValueChange: ((String) -> Unit)? = null,
    keyboard: KeyboardOptions? = null,
    imeActions: KeyboardActions? = null,
    actions: KeyboardActions? = null,
    error: Boolean = false,
) {
    val onChange = onChange ?: onValueChange ?: {}
    val keyboardOptions = keyboardOptions ?: keyboard ?: KeyboardOptions.Default
    val keyboardActions = keyboardActions ?: imeActions ?: actions ?: KeyboardActions.Default
    val isError = isError || error
    val s = PriveraTheme.spacing
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(s.xs + s.xxs),
    ) {
        // The label is capped at one line so fields placed side by side keep their boxes aligned.
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        // singleLine keeps each field to one row whatever text is typed. Colours come from
        // toolFieldColors, so every tool field shares one palette.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            singleLine = true,
            isError = isError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            shape = MaterialTheme.shapes.medium,
            colors = toolFieldColors(),
        )
    }
}

/** The text-field palette shared by the tools: crisp outlined box, theme primary when focused. */
@Composable
fun toolFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = PriveraTheme.colors.card,
    unfocusedContainerColor = PriveraTheme.colors.card,
    errorContainerColor = PriveraTheme.colors.card,
    errorCursorColor = PriveraTheme.colors.attention,
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = PriveraTheme.colors.hairline,
    errorBorderColor = PriveraTheme.colors.attention,
)

/** Small muted hint line under a field. */
@Composable
fun ToolHint(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = PriveraTheme.colors.muted,
    )
}

/** A single line of body text on the result card. */
@Composable
fun ToolMessage(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = color,
    )
}

/** The little numbered disc on the left of a solution step. */
@Composable
fun StepBadge(number: Int, current: Boolean) {
    val colors = MaterialTheme.colorScheme
    val math = PriveraTheme.colors.math
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(
                if (current) colors.primary else math.container,
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = number.toString(),
            style = PriveraTheme.text.overline.copy(
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.sp,
            ),
            color = if (current) colors.onPrimary else math.content,
            maxLines = 1,
        )
    }
}

/**
 * A card of solution lines grouped by step. Consecutive entries sharing [stepOf] sit behind a
 * single badge numbered by the first positive [badgeOf] (a blank space when there is none);
 * entries past [step] are hidden, and the group at [step] is highlighted through the colour
 * passed to [content]. Other names: lines for [entries], labelForStep for [badgeOf].
 */
@Composable
fun <T> SolutionCard(
    entries: List<T>? = null,
    stepOf: (T) -> Int,
    step: Int?,
    modifier: Modifier? = Modifier,
    badgeOf: ((T) -> Int)? = null,
    lines: List<T>? = null,
    labelForStep: ((T) -> Int)? = null,
    content: @Composable ColumnScope.(entry: T, color: Color) -> Unit,
) {
    val entries = entries ?: lines ?: emptyList()
    val badgeOf = badgeOf ?: labelForStep ?: stepOf
    val modifier = modifier ?: Modifier
    // A null step shows every entry. Otherwise entries are kept by value, not by position, so a
    // later entry with a smaller step still shows.
    val visible = entries.filter { step == null || stepOf(it) <= step }
    // With nothing visible, no card is drawn at all, not even an empty one.
    if (visible.isEmpty()) return
    val groups = mutableListOf<MutableList<T>>()
    visible.forEach { entry ->
        val last = groups.lastOrNull()
        // Only adjacent entries are merged. Steps [1, 1, 2, 1] give three groups, [1, 1], [2] and
        // [1], and so two separate rows are numbered from step 1.
        if (last != null && stepOf(last.first()) == stepOf(entry)) {
            last.add(entry)
        } else {
            groups.add(mutableListOf(entry))
        }
    }
    val colors = MaterialTheme.colorScheme
    val s = PriveraTheme.spacing
    CardGroup(modifier = modifier) {
        // A divider goes only between groups, never above the first.
        groups.forEachIndexed { index, group ->
            if (index > 0) GroupDivider(Modifier.padding(horizontal = s.l))
            val number = stepOf(group.first())
            // The badge is taken from the first positive badgeOf in the group. For badges [0, 3,
            // 3] it is 3, and if every value is zero or negative the result is 0 and a spacer is
            // drawn instead.
            val badge = group.map(badgeOf).firstOrNull { it > 0 } ?: 0
            // Line colour follows the group's stepOf only. The badge below can light up on its own
            // when its number equals step, even though the lines keep the plain colour.
            val current = step != null && number == step
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = s.l, vertical = s.m),
                horizontalArrangement = Arrangement.spacedBy(s.m),
            ) {
                Box(
                    modifier = Modifier.padding(top = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (badge > 0) {
                        // A badge is shown only for a positive number, so StepBadge never receives
                        // zero.
                        StepBadge(badge, current = current || (step != null && badge == step))
                    } else {
                        Spacer(Modifier.width(24.dp)) // holds the badge's width so the lines stay aligned
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(s.xs),
                ) {
                    // Every entry in a group gets the same colour, which is the highlight when the
                    // group is current.
                    group.forEach { entry ->
                        content(entry, if (current) colors.primary else colors.onSurface)
                    }
                }
            }
        }
    }
}

/** A card with a small section label above its content; [title] is another name for [label]. */
@Composable
fun LabeledCard(
    label: String? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val label = label ?: title.orEmpty()
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = PriveraTheme.colors.card,
        border = BorderStroke(1.dp, PriveraTheme.colors.hairline),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = PriveraTheme.spacing.l, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
        ) {
            SectionLabel(label)
            content()
        }
    }
}
