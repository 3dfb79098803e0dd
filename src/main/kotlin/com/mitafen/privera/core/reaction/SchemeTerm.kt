/*
 * One equation term: its optional coefficient, parsed formula and side.
 */
package com.mitafen.privera.core.reaction

import com.mitafen.privera.core.chem.ParsedFormula

data class SchemeTerm(val written: Int?, val formula: ParsedFormula, val left: Boolean)
