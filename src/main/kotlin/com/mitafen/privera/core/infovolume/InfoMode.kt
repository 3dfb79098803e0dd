/*
 * Lists five modes, each carrying a Russian-language title string.
 */
package com.mitafen.privera.core.infovolume

enum class InfoMode(val title: String) {
    TEXT("Текст"),
    IMAGE("Картинка"),
    SOUND("Звук"),
    TRANSFER("Канал"),
    PASSWORDS("Пароли"),
}
