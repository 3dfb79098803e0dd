package com.mitafen.privera.core.radix

import com.mitafen.privera.core.steps.Piece

/** Das Layout eines Radix-Umrechnungs-Gerüsts. */
data class RadixLayout(val blocks: List<RadixBlock>, val captions: List<String>, val answer: List<Piece>)
