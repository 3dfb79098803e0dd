package com.mitafen.privera.core.infovolume

/** Скорость передачи: биты в секунду и килобиты в секунду (1 Кбит/с = 2¹⁰ бит/с). */
enum class SpeedUnit(val title: String, val exponent: Int) {
    BITS("бит/с", 0),    // 2⁰
    /**
     * Here a kilobit is 2¹⁰ bits, not 2¹³ as for InfoUnit.KB.
     */
    KBITS("Кбит/с", 10)   // 2¹⁰
}
