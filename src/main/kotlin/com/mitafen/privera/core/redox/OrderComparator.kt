/*
 * Ranks element symbols for sorting: metals first, other elements next, then H, and O last.
 * Symbols of the same rank compare equal.
 */
package com.mitafen.privera.core.redox

import com.mitafen.privera.core.chem.ElementKind
import com.mitafen.privera.core.chem.Elements
import com.mitafen.privera.core.chem.PeriodicLayout

/** Порядок элементов: сначала металлы, затем неметаллы, затем H, последним O. */
private class OrderComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Any symbol other than O or H must be found by bySymbol, or !! throws.
        val ka = if (a == "O") 3 else if (a == "H") 2 else if (PeriodicLayout.kind(Elements.bySymbol(a)!!.number) == ElementKind.METAL) 0 else 1
        val kb = if (b == "O") 3 else if (b == "H") 2 else if (PeriodicLayout.kind(Elements.bySymbol(b)!!.number) == ElementKind.METAL) 0 else 1
        return ka.compareTo(kb)
    }
}
