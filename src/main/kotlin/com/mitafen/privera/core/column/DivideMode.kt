package com.mitafen.privera.core.column

/**
 * Режим деления столбиком.
 *
 * REMAINDER: ответ с остатком.
 * FRACTION: ответ — десятичная дробь.
 */
enum class DivideMode { REMAINDER, FRACTION }
