package com.mitafen.privera.core.credit

/** Период, к которому отнесены входные параметры. */
enum class CreditPeriod(val title: String) {
    /**
     * The label lives in title and is independent of the constant name.
     */
    YEAR("Годы"),
    MONTH("Месяцы");
}
