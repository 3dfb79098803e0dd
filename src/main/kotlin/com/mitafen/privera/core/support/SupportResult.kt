/*
 * Outcome of SupportBilling.buy or pending; SupportBilling.None's buy always reports Failed.
 */
package com.mitafen.privera.core.support

enum class SupportResult { Paid, Cancelled, Failed, Pending }
