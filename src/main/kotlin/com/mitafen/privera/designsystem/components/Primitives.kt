/*
 * Provides Compose building blocks for screen headers and badges, all styled from PriveraTheme and
 * MaterialTheme values. The notebookGrid modifier paints ruled lines behind content, and the
 * string-titled NotebookHeader draws on it. That header first folds its many alias parameters into
 * one value per part, then lays out a navigation and actions row, an optional block holding the
 * overline, title and extra content, and a closing divider. The overload with a composable title
 * delegates to it by packing the title into the navigation slot. GlyphBadge and IconBadge draw
 * rounded subject-colored tiles, and SectionLabel supplies the header's overline text.
 */
package com.mitafen.privera.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.designsystem.PriveraRadius
import com.mitafen.privera.designsystem.SubjectColors

/** Notebook-paper grid of 1dp lines drawn behind the content. */
fun Modifier.notebookGrid(color: Color, cell: Dp = 22.dp): Modifier = drawBehind {
    // Lines are spaced by the cell converted to pixels, starting at 0. For example, 22dp at
    // density 2 gives 44px, so lines fall at 0, 44, 88 and so on.
    val step = cell.toPx()
    val stroke = 1.dp.toPx()
    var x = 0f
    // The test is <= rather than <, so a line is also drawn on the far edge when the width is an
    // exact multiple of the step; the horizontal loop below does the same for the height.
    while (x <= size.width) { drawLine(color, Offset(x, 0f), Offset(x, size.height), stroke); x += step }
    var y = 0f
    while (y <= size.height) { drawLine(color, Offset(0f, y), Offset(size.width, y), stroke); y += step }
}

/** Small uppercase meta-label. [accent] and [contentColor] are other names for [color]. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = PriveraTheme.colors.muted,
    accent: Color? = null,
    contentColor: Color? = null,
) =
    Text(text.uppercase(), style = PriveraTheme.text.overline, color = accent ?: contentColor ?: color, modifier = modifier)

/**
 * Page header on a notebook grid: navigation and actions row, then optional overline, title and content below.
 *
 * Screens name the parts differently; the trailing parameters are other names for the same parts:
 * [subjectTitle] for [title]; label, subject, caption, subtitle, brow, tag, kind, index, eyebrow and
 * subjectLabel for [overline]; accent, color, subjectColor, browColor, tagColor, inkColor and onInk for
 * [overlineColor]; navigationIcon, leading and leftAction for [navigation]; trailing for [actions].
 */
@Composable
fun NotebookHeader(
    title: String? = null,
    modifier: Modifier? = Modifier,
    overline: String? = null,
    overlineColor: Color = MaterialTheme.colorScheme.primary,
    navigation: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    below: (@Composable () -> Unit)? = null,
    titleStyle: TextStyle = MaterialTheme.typography.headlineLarge,
    titleMaxLines: Int = 2,
    subjectTitle: String? = null,
    label: String? = null,
    subject: String? = null,
    caption: String? = null,
    subtitle: String? = null,
    brow: String? = null,
    tag: String? = null,
    kind: String? = null,
    index: String? = null,
    eyebrow: String? = null,
    subjectLabel: String? = null,
    accent: Color? = null,
    color: Color? = null,
    subjectColor: Color? = null,
    browColor: Color? = null,
    tagColor: Color? = null,
    inkColor: Color? = null,
    onInk: Color? = null,
    navigationIcon: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    leftAction: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // For the title and the overline, the main parameter wins over its aliases, and the aliases
    // are checked in the listed order. For example, overline = "A" with label = "B" gives "A".
    val title = title ?: subjectTitle
    val overline = overline ?: label ?: subject ?: caption ?: subtitle ?: brow ?: tag ?: kind ?: index ?: eyebrow
        ?: subjectLabel
    // The order is reversed here because overlineColor always has a default, so the aliases must
    // come first to have any effect. For example, accent = Red with overlineColor = Blue gives
    // Red.
    val overlineColor = accent ?: color ?: subjectColor ?: browColor ?: tagColor ?: inkColor ?: onInk ?: overlineColor
    val navigation = navigation ?: navigationIcon ?: leading ?: leftAction
    // trailing is checked first because actions defaults to an empty lambda and is never null.
    val actions = trailing ?: actions
    // The modifier parameter is nullable, and a null modifier falls back to the empty Modifier.
    val modifier = modifier ?: Modifier
    val c = PriveraTheme.colors
    val s = PriveraTheme.spacing
    // Background and grid are applied before statusBarsPadding, so paper and lines extend behind
    // the status bar while the rows start below it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .notebookGrid(c.paperGrid, s.notebookCell)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = s.s, vertical = s.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted Box takes all leftover width, which keeps the actions at the end of the
            // row even when there is no navigation.
            Box(modifier = Modifier.weight(1f)) { navigation?.invoke() }
            Row(verticalAlignment = Alignment.CenterVertically, content = actions)
        }
        // The lower block, with its gutter and bottom xl padding, appears only if at least one of
        // its three parts exists. A header holding only the top row therefore stays compact.
        if (title != null || overline != null || below != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = s.gutter, end = s.gutter, bottom = s.xl),
                verticalArrangement = Arrangement.spacedBy(s.s),
            ) {
                if (overline != null) SectionLabel(overline, color = overlineColor)
                // The heading semantics marks the title for accessibility services. Text past
                // titleMaxLines lines, two by default, ends in an ellipsis.
                if (title != null) Text(
                    title,
                    style = titleStyle,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = titleMaxLines,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics { heading() },
                )
                below?.invoke()
            }
        }
        // The hairline divider is drawn in every case and closes the header.
        HorizontalDivider(color = c.hairline)
    }
}

/**
 * Header whose title is a composable: [title] sits in the top row after [leading], [actions] (or
 * [trailing]) at its end, and [overline] (or [footer]) below the row.
 */
@Composable
fun NotebookHeader(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    trailing: (@Composable RowScope.() -> Unit)? = null,
    overline: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) = NotebookHeader(
    title = null,
    modifier = modifier,
    navigation = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Here title = null reaches the string overload, so the title appears only in this
            // row. below becomes overline or footer, which decides whether the lower block shows.
            leading?.invoke()
            // The provided style applies to any Text inside title that does not set its own style.
            ProvideTextStyle(MaterialTheme.typography.titleLarge) { title() }
        }
    },
    actions = trailing ?: actions,
    below = overline ?: footer,
)

/** Subject-colored badge showing a short text glyph, scaled down for longer glyphs and up for large badges. */
@Composable
fun GlyphBadge(
    glyph: String,
    colors: SubjectColors? = null,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    filled: Boolean = false,
    done: Boolean? = null,
    background: SubjectColors? = null,
    color: SubjectColors? = null,
) {
    // done is another name for filled; background and color are other names for colors.
    val filled = done ?: filled
    // When none of the color parameters is given, the badge falls back to the math subject colors.
    val colors = colors ?: background ?: color ?: PriveraTheme.colors.math
    val text = PriveraTheme.text.glyph
    // Badges of 64dp or more use the card corner radius, and smaller ones use the small radius.
    Box(
        modifier = modifier
            .size(size)
            .background(
                color = if (filled) colors.tile else colors.container,
                shape = RoundedCornerShape(if (size >= 64.dp) PriveraRadius.card else PriveraRadius.small),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A filled badge pairs tile with onTile; an unfilled one pairs container with content.
        val tint = if (filled) colors.onTile else colors.content
        // Longer glyphs shrink, then large badges scale up. For example, with a 20sp glyph style,
        // "abc" becomes 12sp, and at size 64dp it becomes 12 × 1.8 = 21.6sp.
        val style = when {
            glyph.length >= 3 -> text.copy(fontSize = text.fontSize * 0.6f)
            glyph.length == 2 -> text.copy(fontSize = text.fontSize * 0.8f)
            else -> text
        }.let { if (size >= 64.dp) it.copy(fontSize = it.fontSize * 1.8f) else it }
        Text(
            glyph,
            style = style,
            color = tint,
            maxLines = 1,
        )
    }
}

/** Subject-colored icon badge. */
@Composable
fun IconBadge(icon: ImageVector, colors: SubjectColors, modifier: Modifier = Modifier) {
    // The size is fixed at 44dp, the same as GlyphBadge's default.
    Box(
        modifier = modifier
            .size(44.dp)
            .background(colors.container, RoundedCornerShape(PriveraRadius.small)),
        contentAlignment = Alignment.Center,
    ) {
        // With a null contentDescription, accessibility services treat the icon as decorative.
        Icon(imageVector = icon, contentDescription = null, tint = colors.content)
    }
}
