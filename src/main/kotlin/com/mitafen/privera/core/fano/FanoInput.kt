package com.mitafen.privera.core.fano

/**
 * Поля формы кода Фано: коды, количество, максимальная длина, слово и цепь.
 * По умолчанию все поля пустые.
 */
data class FanoInput(
    val codes: String = "",
    val count: String = "",
    val maxLength: String = "",
    val word: String = "",
    val chain: String = "",
)
