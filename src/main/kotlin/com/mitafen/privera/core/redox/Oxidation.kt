package com.mitafen.privera.core.redox

/**
 * Результат определения степеней окисления.
 * - [Known] — степени определены.
 * - [Unknown] — определить не удалось.
 */
sealed interface Oxidation {
    /** Степени определены: [parts] и [tokens]. */
    data class Known(val parts: List<StatePart>, val tokens: List<Int?>) : Oxidation
    /** Определить не удалось; [reason] — короткое пояснение. */
    data class Unknown(val reason: String) : Oxidation
}
