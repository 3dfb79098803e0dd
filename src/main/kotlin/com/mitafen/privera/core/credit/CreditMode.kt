/*
 * Lists the payment schedule modes, each paired with its display title.
 */
package com.mitafen.privera.core.credit

/** Режим графика платежей. */
enum class CreditMode(val title: String) {
    EQUAL("Равные"),
    UNIFORM("Убывают"),
    TABLE("Таблица"),
    DEPOSIT("Вклад");
}
