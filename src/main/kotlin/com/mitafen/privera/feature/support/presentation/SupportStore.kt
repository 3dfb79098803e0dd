package com.mitafen.privera.feature.support.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.support.SupportBilling
import com.mitafen.privera.core.support.SupportEmail
import com.mitafen.privera.core.support.SupportResult
import com.mitafen.privera.core.util.nowMillis
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives the support screen off the billing seam: loads the products, runs purchases and,
 * while a purchase result is still pending, polls for it until an answer arrives or the
 * wait runs out.
 */
class SupportStore(
    private val billing: SupportBilling,
    private val settings: AppSettings,
    /** Monotonic time for the wait, never the wall clock; injectable. */
    private val ticks: () -> Long = ::monotonicMillis,
    private val clock: () -> Long = ::nowMillis,
) : Store<SupportContract.State, SupportContract.Intent, SupportContract.SideEffect>(
    SupportContract.State(needsEmail = billing.needsEmail),
) {
    private var polling: Job? = null

    override fun dispatch(intent: SupportContract.Intent) {
        when (intent) {
            SupportContract.Intent.Load -> load()
            is SupportContract.Intent.SetEmail -> update {
                it.copy(email = intent.value, emailValid = SupportEmail.normalize(intent.value) != null)
            }
            is SupportContract.Intent.Buy -> buy(intent)
        }
    }

    private fun load() = scope.launch {
        update { it.copy(thanked = settings.supportedAt != null) }
        val products = billing.products()
        update { it.copy(loading = false, products = products) }
        // A running wait already asks for the pending result; otherwise ask once here.
        if (polling?.isActive == true) return@launch
        billing.pending()?.let(::settle)
    }

    private fun buy(intent: SupportContract.Intent.Buy) {
        val current = state.value
        // A second Buy while one is running is dropped, so at most one purchase is in flight.
        if (current.buying) return
        // When an email is required but doesn't normalize, the Buy is dropped without any state
        // change.
        val email = if (current.needsEmail) SupportEmail.normalize(current.email) ?: return else null
        // A new purchase replaces any wait still polling for an earlier one.
        polling?.cancel()
        scope.launch {
            update { it.copy(buying = true, failed = false) }
            val result = billing.buy(intent.id, intent.dark, email)
            update { it.copy(buying = false) }
            settle(result)
        }
    }

    /** Applies a purchase result to the settings and the state; a pending result starts polling. */
    private fun settle(result: SupportResult) = when (result) {
        SupportResult.Paid -> {
            // Wall-clock time here, unlike the monotonic ticks, because the value is stored in the
            // settings.
            settings.supportedAt = clock()
            update { it.copy(thanked = true, waiting = false) }
        }
        SupportResult.Cancelled -> update { it.copy(waiting = false) }
        SupportResult.Failed -> update { it.copy(failed = true, waiting = false) }
        SupportResult.Pending -> poll()
    }

    /**
     * Asks every [POLL_MS] until it has an answer, and gives up after [POLL_LIMIT_MS] or when
     * there is no pending purchase any more.
     */
    private fun poll() {
        // Only one loop runs at a time; a further Pending result neither restarts it nor extends
        // its deadline.
        if (polling?.isActive == true) return
        update { it.copy(waiting = true) }
        polling = scope.launch {
            // The deadline uses ticks, so wall-clock changes can't shorten the wait; 600,000 /
            // 3,000 allows at most 200 checks.
            val deadline = ticks() + POLL_LIMIT_MS
            while (ticks() < deadline) {
                // The wait comes first, so the first check is 3 s after the Pending result, not
                // immediately.
                delay(POLL_MS)
                when (val result = billing.pending()) {
                    null -> { update { it.copy(waiting = false) }; return@launch } // nothing pending any more
                    SupportResult.Pending -> Unit
                    else -> { settle(result); return@launch }
                }
            }
            // Time ran out while still pending; a later Load asks the billing once more.
            update { it.copy(waiting = false) }
        }
    }
}
