package com.mitafen.privera.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.PriveraRadius

/** A card that groups rows: card fill, hairline border, rows separated by [GroupDivider]. */
@Composable
fun CardGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = PriveraTheme.colors.card,
        border = BorderStroke(1.dp, PriveraTheme.colors.hairline),
    ) {
        Column(content = content)
    }
}

/** Hairline between the rows of a [CardGroup]. */
@Composable
fun GroupDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, color = PriveraTheme.colors.hairline)
}

/** Back arrow for a header's navigation slot. [onBack] is another name for [onClick]. */
@Composable
fun BackButton(onClick: (() -> Unit)? = null, onBack: (() -> Unit)? = null) {
    IconButton(onClick = onClick ?: onBack ?: {}, content = backIconContent)
}

/** Right-pointing chevron at the end of a row that opens something. */
@Composable
fun Chevron(color: Color = PriveraTheme.colors.muted) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = color,
        modifier = Modifier.size(20.dp),
    )
}

/**
 * The answer of a tool: a tinted card with a small [label] (and [score] at its end) over [content].
 * Colours default to the theme's primary pair, which [com.mitafen.privera.components.SubjectAccent]
 * sets to the subject's. Other names: title for [label]; containerColor and tarnished for [container];
 * contentColor and fill for [accent]; labelColor colours the label alone.
 */
@Composable
fun AnswerCard(
    label: String? = "Ответ",
    score: String? = null,
    container: Color? = null,
    accent: Color? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    containerColor: Color? = null,
    tarnished: Color? = null,
    contentColor: Color? = null,
    fill: Color? = null,
    labelColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val background = container ?: containerColor ?: tarnished ?: MaterialTheme.colorScheme.primaryContainer
    val ink = accent ?: contentColor ?: fill ?: MaterialTheme.colorScheme.primary
    val heading = title ?: label
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = background,
        contentColor = ink,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = PriveraTheme.spacing.l, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.s),
        ) {
            if (heading != null || score != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel(heading.orEmpty(), Modifier.weight(1f), color = labelColor ?: ink)
                    if (score != null) Text(score, style = PriveraTheme.text.mono, color = ink)
                }
            }
            content()
        }
    }
}

/**
 * One choice out of a few, as a segmented row. Other names: options, tabs and items for [labels];
 * selectedIndex for [selected]; onSelected for [onSelect].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SegmentedTabs(
    labels: List<String>? = null,
    selected: Int? = null,
    onSelect: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
    options: List<String>? = null,
    tabs: List<String>? = null,
    items: List<String>? = null,
    selectedIndex: Int? = null,
    onSelected: ((Int) -> Unit)? = null,
) {
    val all = labels ?: options ?: tabs ?: items ?: emptyList()
    val current = selected ?: selectedIndex ?: -1
    val choose = onSelect ?: onSelected ?: {}
    val scheme = MaterialTheme.colorScheme
    SingleChoiceSegmentedButtonRow(modifier = modifier.fillMaxWidth()) {
        all.forEachIndexed { index, text ->
            SegmentedButton(
                selected = index == current,
                onClick = { choose(index) },
                shape = SegmentedButtonDefaults.itemShape(index, all.size),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = scheme.primaryContainer,
                    activeContentColor = scheme.onSurface,
                    inactiveContainerColor = PriveraTheme.colors.card,
                    activeBorderColor = PriveraTheme.colors.hairline,
                    inactiveBorderColor = PriveraTheme.colors.hairline,
                ),
                icon = {},
            ) {
                Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** A note in place of an empty list: [title] and a muted line ([body] is another name for [text]). */
@Composable
fun EmptyNote(title: String, text: String? = null, modifier: Modifier = Modifier, body: String? = null) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.xs)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        (text ?: body)?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = PriveraTheme.colors.muted)
        }
    }
}

/**
 * A row of a [CardGroup] that opens something: [leading] badge, [title] with an optional [exam]
 * overline and [subtitle] (or [description]), and [trailing] (a chevron unless given).
 */
@Composable
fun NavRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: @Composable () -> Unit = chevronContent,
    description: String? = null,
    exam: String? = null,
) {
    val s = PriveraTheme.spacing
    Surface(onClick = onClick, modifier = modifier.fillMaxWidth(), color = Color.Transparent) {
        Row(
            modifier = Modifier.padding(horizontal = s.l, vertical = s.m),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(s.m),
        ) {
            leading?.invoke()
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(s.xxs)) {
                if (exam != null) SectionLabel(exam)
                Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
                (subtitle ?: description)?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = PriveraTheme.colors.muted)
                }
            }
            trailing()
        }
    }
}

/**
 * An entry card: small [label] in the accent, large [title], optional [caption], and [content] (a
 * badge or picture) at the end. [accentContainer] tints the card. Other names: eyebrow for [label],
 * supporting for [caption], accentColor for [accent].
 */
@Composable
fun EntryCard(
    label: String? = null,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    caption: String? = null,
    accent: Color? = null,
    accentContainer: Color? = null,
    eyebrow: String? = null,
    supporting: String? = null,
    accentColor: Color? = null,
    content: @Composable () -> Unit = {},
) {
    val s = PriveraTheme.spacing
    val ink = accent ?: accentColor ?: MaterialTheme.colorScheme.primary
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = accentContainer ?: PriveraTheme.colors.card,
        border = BorderStroke(1.dp, PriveraTheme.colors.hairline),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = s.l, vertical = s.l),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(s.m),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(s.xs)) {
                (label ?: eyebrow)?.let { SectionLabel(it, color = ink) }
                Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
                (caption ?: supporting)?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = PriveraTheme.colors.muted)
                }
            }
            content()
        }
    }
}

/**
 * The same card named by its lines: [title] is the small label, [primary] the large line,
 * [secondary] the caption and [badge] the picture at the end.
 */
@Composable
fun EntryCard(
    title: String,
    primary: String,
    onClick: () -> Unit,
    secondary: String? = null,
    accent: Color? = null,
    modifier: Modifier = Modifier,
    badge: @Composable () -> Unit,
) = EntryCard(
    label = title,
    title = primary,
    onClick = onClick,
    modifier = modifier,
    caption = secondary,
    accent = accent,
    content = badge,
)

/** A square cell with a short text: a grade, a base; [selected] fills it. */
@Composable
fun CellButton(text: String, onClick: () -> Unit, selected: Boolean = false, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = modifier.sizeIn(minWidth = PriveraTheme.spacing.touch, minHeight = PriveraTheme.spacing.touch),
        shape = RoundedCornerShape(PriveraRadius.small),
        color = if (selected) scheme.primary else PriveraTheme.colors.card,
        contentColor = if (selected) scheme.onPrimary else scheme.onSurface,
        border = BorderStroke(1.dp, if (selected) scheme.primary else PriveraTheme.colors.hairline),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(text, style = PriveraTheme.text.mono, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}

/** Small uppercase heading over a group of settings; the text is given as shown. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    Text(text, style = PriveraTheme.text.overline, color = MaterialTheme.colorScheme.primary, modifier = modifier)
}

/** A header action: its [icon], the [label] read out for it, and what a click does. */
class NavAction(val icon: ImageVector, val label: String, val onClick: () -> Unit)

/** A plain top bar: [title] with the [nav] action before it. */
@Composable
fun PriveraTopBar(title: String, nav: NavAction? = null, modifier: Modifier = Modifier) {
    NotebookHeader(
        title = title,
        modifier = modifier,
        navigation = nav?.let { action ->
            { IconButton(onClick = action.onClick) { Icon(action.icon, contentDescription = action.label) } }
        },
    )
}

/** A page on the notebook background: [header] above [content]. */
@Composable
fun NotebookPage(header: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        header()
        content()
    }
}

/** The app's filled button with an optional leading [icon]. */
@Composable
fun PriveraButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    Button(onClick = onClick, modifier = modifier) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(PriveraTheme.spacing.s))
        }
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A 24-hour time picker in a dialog; [onConfirm] gets the hour and minute. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PriveraTimePickerDialog(
    initialHour: Int,
    initialMinute: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int, Int) -> Unit,
) {
    val state = rememberTimePickerState(initialHour = initialHour, initialMinute = initialMinute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(state.hour, state.minute) }) { Text("Готово") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        text = { TimePicker(state = state) },
    )
}
