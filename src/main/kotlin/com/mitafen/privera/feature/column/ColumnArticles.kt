package com.mitafen.privera.feature.column

import com.mitafen.privera.core.column.ColumnOp

/**
 * Maps a library-article id to the column operation it opens.
 */
val COLUMN_ARTICLES: Map<String, ColumnOp> = mapOf(
    "math.arithmetic.column-addition" to ColumnOp.ADD,
    "math.arithmetic.column-multiplication" to ColumnOp.MULTIPLY,
    "math.arithmetic.column-division" to ColumnOp.DIVIDE,
)
