/*
 * Pairs a payment id with the Long time it was created.
 */
package com.mitafen.privera.core.support

data class PendingSupportPayment(val id: String, val createdAt: Long)
