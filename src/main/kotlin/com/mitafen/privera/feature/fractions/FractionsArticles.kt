package com.mitafen.privera.feature.fractions

import com.mitafen.privera.core.fractions.PercentTask

/** Sample percent task: task kind, base value and percent. */
val PERCENT_EXAMPLE: Triple<PercentTask, String, String> =
    Triple(PercentTask.OF, "250", "30")

/** Article route → tool mode. */
val FRACTIONS_ARTICLES: Map<String, FractionsMode> = mapOf(
    "math.arithmetic.fraction" to FractionsMode.REDUCE,
    "math.arithmetic.fraction-main-property" to FractionsMode.REDUCE,
    "math.arithmetic.fraction-add" to FractionsMode.ADD,
    "math.arithmetic.fraction-multiply" to FractionsMode.MUL,
    "math.arithmetic.fraction-of-number" to FractionsMode.MUL,
    "math.arithmetic.fraction-divide" to FractionsMode.DIV,
    "math.arithmetic.percent" to FractionsMode.PERCENT,
)
