/*
 * Implements ReviewPublisher as a singleton whose publish accepts each snapshot and does nothing
 * with it.
 */
package com.mitafen.privera.core.reminders

object NoopReviewPublisher : ReviewPublisher {
    override fun publish(snapshot: ReviewSnapshot) {}
}
