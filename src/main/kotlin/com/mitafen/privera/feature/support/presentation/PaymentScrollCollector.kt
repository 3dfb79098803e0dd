package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.flow.FlowCollector

/**
 * Scrolls the payment section into view each time a value is emitted.
 */
private class PaymentScrollCollector(
    private val payment: BringIntoViewRequester,
) : FlowCollector<Int> {
    /**
     * The emitted value is ignored; every emission, even a repeated one, triggers the scroll.
     */
    override suspend fun emit(value: Int) {
        payment.bringIntoView()
    }
}
