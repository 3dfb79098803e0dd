package com.mitafen.privera.feature.fano.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.fano.TreeLeaf

/**
 * The code tree: every prefix of a leaf code is a node, and a node carries a [TreeLeaf]
 * only if some leaf has exactly that code. Leaves are drawn as filled circles with their
 * label, free branches as dashed accent rings, and inner nodes without a leaf as plain dots.
 */
@Composable
fun FanoTree(leaves: List<TreeLeaf>, modifier: Modifier = Modifier) {
    val placed = remember(leaves) { place(leaves) }
    val onSurface = MaterialTheme.colorScheme.onSurface
    val card = PriveraTheme.colors.card
    val muted = PriveraTheme.colors.muted
    val hairline = PriveraTheme.colors.hairline
    val accent = PriveraTheme.colors.informatics.content
    val measurer = rememberTextMeasurer()
    val letterStyle = MaterialTheme.typography.labelLarge
    val codeStyle = MaterialTheme.typography.labelSmall.copy(fontFamily = PriveraTheme.text.mono.fontFamily)
    val bitStyle = MaterialTheme.typography.labelSmall.copy(color = muted)

    // x is a column centre, so one slot is added for the right half of the last column. The leaf
    // "1" alone gives 0.5 + 1 = 1.5 slots.
    val columns = (placed.maxOf { it.x } + 1f).coerceAtLeast(1f)
    val depth = placed.maxOf { it.code.length }
    // Inner nodes that carry a leaf draw their code to the left of the circle, so the columns need
    // wider slots.
    val vertical = placed.any { it.inner && it.leaf != null }
    val slot = if (vertical) 64.dp else 44.dp
    val level = 48.dp

    // Accessibility description lists every leaf with its code; FREE leaves are read as a spare branch.
    val desc = "Дерево кода: " + leaves.joinToString(", ") { leaf ->
        val lead = if (leaf.kind == TreeLeaf.Kind.FREE) "свободная ветвь" else leaf.label
        "$lead ${leaf.code}"
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Canvas(
            modifier = Modifier
                .width(slot * columns)
                .height(level * depth + 52.dp)
                .semantics { contentDescription = desc },
        ) {
            val radius = 13.dp.toPx()
            val byCode = placed.associateBy { it.code }
            // Free branches are drawn dashed in the accent colour.
            val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
            placed.filter { it.code.isNotEmpty() }.forEach { node ->
                val parent = byCode.getValue(node.code.dropLast(1))
                val free = node.leaf?.kind == TreeLeaf.Kind.FREE
                val from = pointAt(parent, slot, radius, level)
                val to = pointAt(node, slot, radius, level)
                drawLine(
                    color = if (free) accent else hairline,
                    start = from,
                    end = to,
                    strokeWidth = 1.5.dp.toPx(),
                    pathEffect = if (free) dash else null,
                )
                // Bit label next to each edge: zero on the left, one on the right.
                val bit = measurer.measure(node.code.last().toString(), bitStyle)
                val mid = Offset((from.x + to.x) / 2, (from.y + to.y) / 2)
                drawText(
                    bit,
                    topLeft = Offset(
                        x = mid.x + (if (node.code.last() == '0') -1 else 1) * 6.dp.toPx() - if (node.code.last() == '0') bit.size.width else 0,
                        y = mid.y - bit.size.height,
                    ),
                )
            }
            // Nodes are drawn after the edges so that the circles cover the line ends.
            placed.forEach { node ->
                val c = pointAt(node, slot, radius, level)
                when (node.leaf?.kind) {
                    null -> drawCircle(muted, radius = 3.dp.toPx(), center = c) // node without a leaf — a dot
                    TreeLeaf.Kind.FREE -> {
                        // The card fill hides the edge under the dashed ring.
                        drawCircle(card, radius = radius, center = c)
                        drawCircle(accent, radius = radius, center = c, style = Stroke(1.5.dp.toPx(), pathEffect = dash))
                    }
                    else -> {
                        // New leaves are filled with the accent, the others with ink.
                        val fill = if (node.leaf.kind == TreeLeaf.Kind.NEW) accent else onSurface
                        drawCircle(fill, radius = radius, center = c)
                        val letter = measurer.measure(node.leaf.label, letterStyle.copy(color = card))
                        drawText(letter, topLeft = Offset(c.x - letter.size.width / 2f, c.y - letter.size.height / 2f))
                    }
                }
                // Mono code beside the leaf: muted for given leaves, accent otherwise.
                if (node.leaf != null) {
                    val given = node.leaf.kind == TreeLeaf.Kind.GIVEN
                    val text = measurer.measure(node.code, codeStyle.copy(color = if (given) muted else accent))
                    val codeTopLeft = if (node.inner) {
                        Offset(c.x - radius - 3.dp.toPx() - text.size.width, c.y - text.size.height / 2f)
                    } else {
                        Offset(c.x - text.size.width / 2f, c.y + radius + 2.dp.toPx())
                    }
                    drawText(text, topLeft = codeTopLeft)
                }
            }
        }
    }
}

/**
 * Column assignment by in-order: leaf → its own next slot, inner node → midpoint of the sons,
 * a node with a single son sits half a slot beside it. Columns are shifted so the leftmost is 0.
 */
private fun place(leaves: List<TreeLeaf>): List<Placed> {
    // With duplicate codes, the last leaf with a given code wins.
    val byCode = leaves.associateBy { it.code }
    // Every tree node = all prefixes of every leaf code from root "" to full code.
    val nodes = leaves.flatMap { leaf -> (0..leaf.code.length).map { leaf.code.substring(0, it) } }.toSet()
    val out = mutableListOf<Placed>()
    var next = 0f
    // Walks the trie in order: leaves take consecutive columns through next++, so for leaves "0",
    // "10" and "11" the columns are 0, 1 and 2, node "1" gets 1.5 and the root gets 0.75.
    fun walk(code: String): Float {
        val left = (code + "0").takeIf { it in nodes }
        val right = (code + "1").takeIf { it in nodes }
        val x = if (left == null && right == null) next++
        else if (left != null && right != null) (walk(left) + walk(right)) / 2
        else if (left != null) walk(left) + 0.5f else walk(right!!) - 0.5f
        // inner = has a child in the trie, whether or not it carries a leaf
        out.add(Placed(code, x, byCode[code], inner = left != null || right != null))
        return x
    }
    // The root is added even when leaves is empty, so placed is never empty and maxOf/minOf do not
    // throw.
    walk("")
    // A node with only a right son sits half a slot left of it and can go negative. With the
    // single leaf "1", the root is at -0.5 and is shifted to 0, with the leaf at 0.5.
    val shift = -out.minOf { it.x }
    return out.map { it.copy(x = it.x + shift) }
}

private fun DrawScope.pointAt(node: Placed, slot: Dp, radius: Float, level: Dp): Offset = Offset(
    x = (node.x + 0.5f) * slot.toPx(),
    y = radius + 4.dp.toPx() + node.code.length * level.toPx(),
)
