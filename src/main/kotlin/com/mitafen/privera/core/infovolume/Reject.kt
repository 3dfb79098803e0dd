package com.mitafen.privera.core.infovolume

/** Ошибка ввода: сообщение и поле. */
class Reject(
    message: String,
    field: InfoField? = null,
    incomplete: Boolean = false
) : Exception(message) {
    /**
     * Problem takes incomplete before field, unlike this constructor's order.
     */
    val problem = InfoResult.Problem(message, incomplete, field)
}
