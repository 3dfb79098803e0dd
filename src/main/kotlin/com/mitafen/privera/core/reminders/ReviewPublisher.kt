/*
 * Single-method contract for handing a ReviewSnapshot to an implementation.
 */
package com.mitafen.privera.core.reminders

interface ReviewPublisher {
    fun publish(snapshot: ReviewSnapshot)
}
