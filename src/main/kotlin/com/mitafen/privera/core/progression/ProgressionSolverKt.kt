/*
 * Helpers that reject progression input by throwing Reject with a Russian message; they return
 * Nothing, so callers can use them as expressions. Mismatch helpers point at a field and quote the
 * expected value through num.
 */
package com.mitafen.privera.core.progression

import com.mitafen.privera.core.quadratic.Fraction

/** Введённое число расходится с тем, что следует из остальных. */
fun mismatch(what: String, expected: Fraction, field: ProgressionField): Nothing =
    throw Reject(
        "Данные не сходятся: по остальным числам $what равен ${num(expected)}.",
        field,
    )

/**
 * Always marks the sum field, unlike mismatch, whose field comes from the caller.
 */
fun mismatchSum(expected: Fraction): Nothing =
    throw Reject(
        "Данные не сходятся: по остальным числам сумма равна ${num(expected)}.",
        ProgressionField.SUM,
    )

fun mismatchStep(what: String, expected: Fraction): Nothing =
    throw Reject(
        "Данные не сходятся: по остальным числам $what — ${num(expected)}.",
        ProgressionField.STEP,
    )

/** Сообщение о недостаточных данных зависит от того, сколько вписано чисел. */
fun notEnough(given: Given, reason: String, step: String): Nothing =
    if (given.count < 3) {
        // Below three given numbers the caller's reason is dropped for a prompt, flagged
        // incomplete.
        throw Reject("Впишите известные числа — хватит трёх, например первый член, $step и номер.",
            incomplete = true)
    } else {
        throw Reject(reason)
    }
