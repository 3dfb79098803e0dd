package com.mitafen.privera.core.credit

/** Поля ввода одного режима — текст, как его набрали. */
data class CreditInput(
    val amount: String = "",
    val rate: String = "",
    val term: String = "",
    val payment: String = "",
    val list: String = "",
    val period: CreditPeriod = CreditPeriod.YEAR,
    val known: EqualKnown = EqualKnown.TERM,
)
