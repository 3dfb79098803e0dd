package com.mitafen.privera.core.fano

/**
 * Поле ввода, к которому относится ошибка [FanoReject].
 */
enum class FanoField { CODES, COUNT, MAX_LENGTH, WORD, CHAIN }
