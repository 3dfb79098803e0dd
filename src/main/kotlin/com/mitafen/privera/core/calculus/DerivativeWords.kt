package com.mitafen.privera.core.calculus

/** Тексты карточки вывода производной по видам правил; последние пять необязательны. */
class DerivativeWords(
    val exp: String,
    val expFactored: String,
    val log: String,
    val logFactored: String,
    val product: String,
    val poly: String,
    val polyFactored: String,
    val ratio: String,
    val ratioFactored: String,
    val power: String,
    val root: String,
    val rootProduct: String,
    val rootQuotient: String,
    val logA: String = "",
    val powA: String = "",
    val expT: String = "",
    val scaledLog: String = "",
    val scaledPow: String = "",
)
