package com.mitafen.privera.core.support

/** The tip levels: ordering, display copy, heart count. */
object SupportLevels {
    /**
     * Order sets hearts: small 1, medium 2, large 3.
     */
    val IDS = listOf("support_small", "support_medium", "support_large")

    /**
     * Unknown ids fall back to the smallest level's title.
     */
    fun title(id: String): String = when (id) {
        "support_small" -> "Спасибо"
        "support_medium" -> "Большое спасибо"
        "support_large" -> "Огромное спасибо"
        else -> "Спасибо"
    }

    /** Price label with zero kopecks (.00 / ,00) dropped. */
    private val ZERO_KOPECKS = Regex("""(\d)[.,]00(\D|$)""")

    /**
     * Keeps the digit and the following character: "99.00 ₽" becomes "99 ₽", while "99.50" stays.
     */
    fun price(label: String): String = label.replace(ZERO_KOPECKS, "$1$2")

    fun paymentNote(yooKassa: Boolean): String = if (yooKassa) {
        "Оплату проводит ЮKassa"
    } else {
        "Оплата через RuStore, там же можно вернуть деньги"
    }

    /** Heart count by the level's position in [IDS]; 1 for unknown ids. */
    fun hearts(id: String): Int = IDS.indexOf(id).coerceAtLeast(0) + 1

    const val OFFER_URL = "https://app.example/offer"
}
