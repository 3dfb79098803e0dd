package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.chem.Elements
import com.mitafen.privera.core.chem.PeriodicCard

@Composable
private fun Cell(
    z: Int,
    form: TableForm,
    highlight: Highlight,
    selected: Boolean,
    wrong: Boolean,
    showMass: Boolean,
    onSelect: (Int) -> Unit,
    modifier: Modifier,
    narrow: Boolean = false,
) {
    // Only a scaled highlight can mark a cell inactive: an element with no level on that scale is
    // drawn outlined.
    val inactive = highlight.scaled && HighlightScale.level(highlight, z) == null
    // A scale's spoken text takes priority over the mass, and with neither the cell adds no extra
    // spoken text.
    val spoken = when {
        highlight.scaled -> HighlightScale.spoken(highlight, z)
        // Without a scale, the spoken text carries the atomic mass.
        showMass -> "масса " + PeriodicCard.formatMass(Elements.all[z - 1])
        else -> null
    }
    ElementCell(
        z = z,
        selected = selected,
        wrong = wrong,
        extra = thirdLine(highlight, showMass, z),
        spoken = spoken,
        tint = cellColors(form, highlight, z),
        border = selectionColor(highlight, z),
        outlined = inactive,
        mutedNumber = !highlight.scaled,
        narrow = narrow,
        onSelect = onSelect,
        modifier = modifier,
    )
}

@Composable
private fun ElementCell(
    z: Int,
    selected: Boolean,
    wrong: Boolean,
    extra: String?,
    spoken: String?,
    tint: Pair<Color, Color>,
    border: Color,
    outlined: Boolean,
    mutedNumber: Boolean,
    narrow: Boolean,
    onSelect: (Int) -> Unit,
    modifier: Modifier,
) {
    // z is the 1-based atomic number, so it must lie in 1..Elements.all.size or the lookup throws.
    val element = Elements.all[z - 1]
    val shape = MaterialTheme.shapes.extraSmall
    val palette = PriveraTheme.colors
    // A wrong answer uses the attention colour with the background colour as content.
    val (background, numberColor) = if (wrong) {
        palette.attention to MaterialTheme.colorScheme.background
    } else {
        tint
    }
    val small = cellSmallText()

    // Selected cells get a thick border, inactive ones a hairline.
    val borderMod = when {
        // Selection wins over the inactive hairline, so a selected inactive cell shows only the 2
        // dp border.
        selected -> Modifier.border(2.dp, border, shape)
        outlined -> Modifier.border(1.dp, palette.hairline, shape)
        else -> Modifier
    }
    // Padding comes before clip to leave a 1 dp gap between cells, and clip precedes background so
    // the fill follows the shape.
    Column(
        modifier = modifier
            .padding(1.dp)
            .clip(shape)
            .background(background)
            .then(borderMod)
            .selectable(selected = selected, onClick = { onSelect(z) })
            .clearAndSetSemantics {
                // This replaces the Text children's semantics, so the number, symbol and third
                // line are not read out separately.
                elementCellSemantics(z, spoken, wrong, this)
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = z.toString(),
            style = small,
            color = if (mutedNumber) numberColor.copy(alpha = 0.75f) else numberColor,
            softWrap = false,
            maxLines = 1,
        )
        Text(
            text = element.symbol,
            style = cellSymbolText(narrow),
            color = numberColor,
            softWrap = false,
            maxLines = 1,
        )
        // Only this line ellipsizes, and it is left out entirely when extra is null.
        if (extra != null) {
            Text(
                text = extra,
                style = small,
                color = numberColor,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
