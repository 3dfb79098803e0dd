package com.mitafen.privera.core.triangle

/**
 * Результат розв'язування трикутника: або повідомлення про проблему ([Problem]),
 * або варіанти розв'язку ([Done]).
 */
sealed interface TriangleResult {
    /** Повідомлення про те, чому розв'язку немає. */
    data class Problem(val message: String) : TriangleResult

    /**
     * Розв'язок. [variants] — варіанти розв'язку; [twoNote] — примітка про два трикутники або null.
     */
    data class Done(val variants: List<TriangleLayout>, val twoNote: String?) : TriangleResult
}
