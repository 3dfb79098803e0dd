package com.mitafen.privera.core.infovolume

/** Единица измерения информации. */
enum class InfoUnit(val title: String, val exponent: Int) {
    /**
     * Exponent is log₂ of bits per unit; KB is 2¹⁰ bytes, so 13.
     */
    BIT("бит", 0),          // 2⁰
    BYTE("байт", 3),         // 2³
    KB("Кбайт", 13), // 2¹³
    MB("Мбайт", 23), // 2²³
    GB("Гбайт", 33)  // 2³³
}
