package com.mitafen.privera.core.credit

/** Поле ввода, к которому относится проблема. */
enum class CreditField { AMOUNT, RATE, PAYMENT, LIST, TERM }
