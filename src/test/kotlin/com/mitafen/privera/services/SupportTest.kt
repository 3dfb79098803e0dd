/*
 * Runs a support payment against the stub server: the product list, then a purchase that opens a
 * payment page and stays pending, then a pending check that reports it cancelled.
 */
package com.mitafen.privera.services

import com.mitafen.privera.core.support.SupportApi
import com.mitafen.privera.core.support.SupportResult
import com.mitafen.privera.core.support.YooKassaSupportBilling
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SupportTest {
    @Test
    fun aSupportPaymentEndsUnpaid() = runBlocking {
        val settings = testSettings()
        val opened = mutableListOf<String>()
        // The lambda records each page the billing asks to open and returns true, so opened ends
        // up holding the payment URL.
        val billing = YooKassaSupportBilling(
            SupportApi(httpClient) { "${StubServer.url}/support/v1" }, settings, "desktop", { opened += it; true },
        )
        assertEquals(listOf("support_small", "support_medium", "support_large"), billing.products().map { it.id })
        assertEquals(SupportResult.Pending, billing.buy("support_medium", dark = false, email = "reader@ya.ru"))
        assertTrue(YooKassaSupportBilling.isPaymentPage(opened.single()))
        assertEquals(SupportResult.Cancelled, billing.pending())
        // After the cancellation is reported, nothing is pending any more and no support date is
        // saved.
        assertNull(billing.pending())
        assertNull(settings.supportedAt)
    }
}
