package com.mitafen.privera.core.column

/** Операция, выполняемая столбиком. */
enum class ColumnOp { ADD, SUBTRACT, MULTIPLY, DIVIDE }
