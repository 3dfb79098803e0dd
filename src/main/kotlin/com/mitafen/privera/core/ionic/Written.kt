package com.mitafen.privera.core.ionic

import com.mitafen.privera.core.chem.Ion

/**
 * How a substance is WRITTEN: either as its ions or as a molecule.
 */
sealed interface Written {

    /**
     * It is free ions: one kind of cation and one kind of anion, with how many of each.
     */
    data class Ions(val cation: Ion, val cations: Int, val anion: Ion, val anions: Int) : Written

    /** It is molecular, with an optional [mark] for how it leaves. */
    data class Molecule(val mark: Mark?) : Written
}
