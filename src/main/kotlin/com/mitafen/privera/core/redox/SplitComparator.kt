package com.mitafen.privera.core.redox

/** Упорядочивает переходы по первому веществу правой части, где элемент [e] есть в конечной степени. */
internal class SplitComparator(private val subs: List<ElectronBalance.Sub>, private val e: String) : Comparator<ElectronBalance.Transition> {
    override fun compare(a: ElectronBalance.Transition, b: ElectronBalance.Transition): Int {
        // If no right-side substance has e at that state, the index is -1, so that transition
        // sorts first.
        val ia = subs.indexOfFirst { !it.left && it.atoms(e, a.to) > 0 }
        val ib = subs.indexOfFirst { !it.left && it.atoms(e, b.to) > 0 }
        return ia.compareTo(ib)
    }
}
