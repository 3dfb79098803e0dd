package com.mitafen.privera.core.support

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
 */
private const val DAY_MS = 86_400_000L

private const val MAX_PENDING = 5

private val PAYMENT_HOSTS = listOf(
    "yoomoney.ru",
    "yookassa.ru",
)

@OptIn(ExperimentalUuidApi::class)
private fun randomKey(): String = Uuid.random().toString()
