package com.mitafen.privera.core.support

import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.util.nowMillis
import java.util.Locale
import java.util.concurrent.CancellationException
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

/**
 * Buys a "support development" level through YooKassa.
 *
 *  1. The shopper picks a level; [buy] posts it with the normalised e-mail and
 *     a fresh idempotency key and receives a hosted payment page.
 *  2. The page is handed to [open]; if it cannot be opened the payment is
 *     dropped again.
 *  3. The id is remembered; [pending] polls its status later.
 *
 * Every effect is injected through the constructor.
 */
class YooKassaSupportBilling(
    private val api: SupportApi,
    private val settings: AppSettings,
    private val client: String,
    private val open: (String) -> Boolean,
    private val newKey: () -> String = ::randomKey,
    private val clock: () -> Long = ::nowMillis,
) : SupportBilling {

    override val supported = true
    override val needsEmail = true
    override val remoteSwitch = true

    override suspend fun products(): List<SupportProduct> = guard(emptyList()) { api.levels() }

    override suspend fun buy(id: String, dark: Boolean, email: String?): SupportResult {
        val address = email?.let(SupportEmail::normalize) ?: return SupportResult.Failed
        val created = guard(null) { api.create(id, address, client, newKey()) }
            ?: return SupportResult.Failed
        if (!isPaymentPage(created.confirmationUrl)) return SupportResult.Failed

        // Stored before opening the page, so a payment is still polled if the app stops
        // mid-checkout; only the five newest are kept.
        settings.pendingSupportPayments =
            (settings.pendingSupportPayments + PendingSupportPayment(created.id, clock())).takeLast(MAX_PENDING)

        if (!open(created.confirmationUrl)) {
            forget(created.id)
            return SupportResult.Failed
        }
        return SupportResult.Pending
    }

    override suspend fun pending(): SupportResult? {
        val now = clock()
        // Anything older than 86,400,000 ms (one day) is dropped unpolled; settings are rewritten
        // only when something expired.
        val (fresh, stale) = settings.pendingSupportPayments.partition { now - it.createdAt <= DAY_MILLIS }
        if (stale.isNotEmpty()) settings.pendingSupportPayments = fresh
        if (fresh.isEmpty()) return null

        var paid = false
        var open = false
        var declined = false
        for (purchase in fresh) {
            // A failed status request counts as Pending, so the entry stays for the next poll.
            when (guard(SupportApi.Status.Pending) { api.status(purchase.id) }) {
                SupportApi.Status.Succeeded -> { paid = true; forget(purchase.id) }
                SupportApi.Status.Pending -> open = true
                SupportApi.Status.Canceled -> { declined = true; forget(purchase.id) }
                SupportApi.Status.Unknown -> forget(purchase.id)
            }
        }
        // Paid outranks Pending, which outranks Cancelled: one succeeded plus one canceled reports
        // Paid.
        return when {
            paid -> SupportResult.Paid
            open -> SupportResult.Pending
            declined -> SupportResult.Cancelled
            else -> null
        }
    }

    private fun forget(id: String) {
        settings.pendingSupportPayments = settings.pendingSupportPayments.filterNot { it.id == id }
    }

    private suspend fun <T> guard(fallback: T, block: suspend () -> T): T = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        fallback
    }

    companion object {
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

        /**
         * A bare prefix check is not enough: the whole authority between the
         * scheme and the first path character must be one of [PAYMENT_HOSTS]
         * or a subdomain of one, compared case-insensitively.
         */
        fun isPaymentPage(url: String): Boolean {
            if (!url.startsWith("https://")) return false
            val host = url.removePrefix("https://")
                .takeWhile { it != '/' && it != '?' && it != '#' }
                .lowercase(Locale.ROOT)
            if (host.isEmpty()) return false
            // Only lowercase letters, digits, dots and hyphens are allowed, so an authority
            // carrying '@' user info or a ':' port is refused rather than split.
            if (!host.all { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-' }) return false
            // The leading dot makes a lookalike such as "xpay.example" fail against "pay.example",
            // while real subdomains pass.
            return PAYMENT_HOSTS.any { host == it || host.endsWith(".$it") }
        }
    }
}
