/*
 * Holds a cell's pieces, optional state text and changing flag.
 */
package com.mitafen.privera.core.redox

import com.mitafen.privera.core.steps.Piece

data class SchemeCell(val pieces: List<Piece>, val state: String?, val changing: Boolean)
