/*
 * Splits weighted letters among branch strings so that the total of branch length times group
 * weight, plus each group's Huffman cost, is as small as possible, then gives every letter its
 * code. best first precomputes the weight sum and Huffman cost of every letter subset, then fills
 * the cov/choice tables from the last branch back to the first. It then follows choice forward
 * from the full set to build the groups. huffmanCost and huffmanCodes use the same greedy merge,
 * so the codes realise the cost that was counted.
 */
package com.mitafen.privera.core.fano

/**
 * Раскладка букв с частотами по веткам. Каждая ветка получает свой набор букв (возможно пустой),
 * внутри набора буквы получают коды Хаффмана с префиксом — строкой ветки.
 *
 * Цена набора на ветке = длина ветки · суммарный вес набора + цена дерева Хаффмана для набора.
 * Разбиение ищется динамикой: cov[i][mask] = наименьшая суммарная цена раздачи букв из mask
 * веткам i..f-1; choice[i][mask] — набор, отданный ветке i.
 */
class WordPlan private constructor(
    val groups: List<Pair<String, List<Pair<String, String>>>>, // (ветка, буква → код с префиксом ветки)
    val cost: Long,
) {
    companion object {
        fun best(branches: List<String>, letters: List<Pair<String, Int>>): WordPlan {
            val m = letters.size
            // Bit k of a mask stands for letters[k], so every subset of letters is an index from 0
            // to full.
            val full = (1 shl m) - 1
            val sum = LongArray(1 shl m)
            val hcost = LongArray(1 shl m)
            for (mask in 1..full) {
                val ws = (0 until m).filter { (mask shr it) and 1 == 1 }.map { letters[it].second.toLong() }
                sum[mask] = ws.sum()
                // Weights 3,1,1 give sum 5 and hcost 7: merge 1+1=2, then 2+3=5, and 2+5=7.
                hcost[mask] = huffmanCost(ws)
            }

            val f = branches.size
            // A quarter of Long.MAX_VALUE leaves headroom when a group cost is added to a finite
            // rest.
            val inf = Long.MAX_VALUE / 4
            val cov = Array(f + 1) { LongArray(1 shl m) { inf } }
            val choice = Array(f) { IntArray(1 shl m) }
            // With no branches left, only the empty set is reachable, so every letter must be
            // placed.
            cov[f][0] = 0L
            for (i in f - 1 downTo 0) {
                val len = branches[i].length.toLong()
                for (mask in 0..full) {
                    // перебор всех подмножеств mask, включая пустое
                    var sub = mask
                    // Submasks are visited from mask downwards, and the strict comparison keeps
                    // the first one. On equal cost, the numerically larger subset wins.
                    while (true) {
                        val rest = cov[i + 1][mask xor sub]
                        if (rest < inf) {
                            // An empty subset leaves the branch unused at no cost.
                            val gc = if (sub == 0) 0L else len * sum[sub] + hcost[sub]
                            if (gc + rest < cov[i][mask]) {
                                cov[i][mask] = gc + rest
                                choice[i][mask] = sub
                            }
                        }
                        if (sub == 0) break
                        // This steps to the next smaller submask of mask; 0 is handled by the
                        // break above.
                        sub = (sub - 1) and mask
                    }
                }
            }

            val out = mutableListOf<Pair<String, List<Pair<String, String>>>>()
            var rem = full
            for (i in 0 until f) {
                val ch = choice[i][rem]
                if (ch != 0) {
                    val gl = (0 until m).filter { (ch shr it) and 1 == 1 }.map { letters[it] }
                    out.add(branches[i] to huffmanCodes(branches[i], gl))
                }
                // rem holds the letters not yet placed on earlier branches.
                rem = rem xor ch
            }
            return WordPlan(out, cov[0][full])
        }

        private fun huffmanCost(weights: List<Long>): Long {
            if (weights.size <= 1) return 0L
            val heap = weights.sorted().toMutableList()
            var total = 0L
            while (heap.size > 1) {
                val s = heap.removeAt(0) + heap.removeAt(0)
                total += s
                // The sum is inserted after equal weights, which keeps the list sorted.
                val idx = heap.indexOfFirst { it > s }.let { if (it < 0) heap.size else it }
                heap.add(idx, s)
            }
            return total
        }

        private class Node(val weight: Long, val letter: String?, val left: Node? = null, val right: Node? = null)

        /** Префиксные коды 0/1 (жадная сборка дерева), детерминированно, стабильный порядок букв группы. */
        private fun huffmanCodes(prefix: String, letters: List<Pair<String, Int>>): List<Pair<String, String>> {
            /**
             * A lone letter's code is the branch itself, which matches its Huffman cost of 0.
             */
            if (letters.size == 1) return listOf(letters[0].first to prefix)
            val nodes = letters
                .sortedByDescending { it.second }
                .map { (l, w) -> Node(w.toLong(), letter = l) }
            /**
             * The list is now ascending, with equal weights in reverse input order. The first
             * removed node becomes the "0" child.
             */
            val heap = ArrayList(nodes.reversed())
            while (heap.size > 1) {
                val a = heap.removeAt(0)
                val b = heap.removeAt(0)
                val merged = Node(a.weight + b.weight, null, a, b)
                val idx = heap.indexOfFirst { it.weight > merged.weight }.let { if (it < 0) heap.size else it }
                heap.add(idx, merged)
            }
            val out = mutableListOf<Pair<String, String>>()
            fun walk(n: Node, code: String) {
                val letter = n.letter
                if (letter != null) { out.add(letter to code); return }
                walk(n.left!!, code + "0")
                walk(n.right!!, code + "1")
            }
            /**
             * With prefix "1" and weights a3, b1, c1, the codes are c "100", b "101", a "11". The
             * weighted length is 12, which equals 1·5 + 7.
             */
            walk(heap[0], prefix)
            val order = letters.map { it.first }
            /**
             * Codes are returned in the group's input letter order.
             */
            return out.sortedBy { order.indexOf(it.first) }
        }
    }
}
