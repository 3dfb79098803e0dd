package com.mitafen.privera.core.column

/** Роль ячейки. */
enum class CellKind { DIGIT, SIGN, CARRY, BORROW, PAD, COMMA }
