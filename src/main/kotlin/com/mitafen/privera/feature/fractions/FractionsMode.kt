package com.mitafen.privera.feature.fractions

import com.mitafen.privera.core.fractions.FracOp
import com.mitafen.privera.core.fractions.Operand

/** Exercise kinds with their default operands; the second operand defaults
 *  to an empty one and the operation to addition. */
enum class FractionsMode(
    val a: Operand,
    val b: Operand = Operand(),
    val op: FracOp = FracOp.ADD,
) {
    /**
     * No op is passed, so the ADD default applies: 1/6 + 3/8 = 4/24 + 9/24 = 13/24.
     */
    ADD(Operand(num = "1", den = "6"), Operand(num = "3", den = "8")),
    SUB(Operand("3", "1", "5"), Operand("1", "3", "5"), FracOp.SUB),
    MUL(Operand("1", "1", "2"), Operand("2", "2", "3"), FracOp.MUL),
    DIV(Operand("2", "1", "4"), Operand("1", "1", "2"), FracOp.DIV),
    /**
     * Only one operand is given, so b stays empty; 18/24 reduces by 6 to 3/4.
     */
    REDUCE(Operand(num = "18", den = "24")),
    PERCENT(Operand()),
}
