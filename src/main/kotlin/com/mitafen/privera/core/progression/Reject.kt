package com.mitafen.privera.core.progression

/** Отказ с сообщением, которое уже на русском. Поле указывает на место ввода. */
class Reject(
    message: String,
    field: ProgressionField? = null,
    incomplete: Boolean = false,
) : Exception(message) {
    /**
     * The ready problem carries the same message, the incomplete flag and the field.
     */
    val problem = ProgressionResult.Problem(message, incomplete, field)
}
