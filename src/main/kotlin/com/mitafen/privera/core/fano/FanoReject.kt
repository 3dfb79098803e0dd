package com.mitafen.privera.core.fano

/** Отказ с указанием поля, к которому относится ошибка. */
class FanoReject(
    message: String,
    val field: FanoField?,
    val incomplete: Boolean = false,
) : Exception(message) {
    /**
     * The message is always non-null here, because the constructor requires a String.
     */
    val problem: FanoResult.Problem
        get() = FanoResult.Problem(checkNotNull(message), incomplete, this.field)
}
