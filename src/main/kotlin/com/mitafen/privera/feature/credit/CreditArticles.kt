package com.mitafen.privera.feature.credit

import com.mitafen.privera.core.credit.CreditMode

/**
 * Article ids handled by the credit screen, mapped to the credit mode they describe.
 */
val CREDIT_ARTICLES: Map<String, CreditMode> = mapOf(
    "math.algebra.credits" to CreditMode.EQUAL,
)
