/*
 * Checks that `LaunchTarget` hands out a pending target only once and ignores requests with an
 * empty subject or exam while keeping the target set before them.
 */
package com.mitafen.privera.navigation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LaunchTargetTest {

    @Test
    fun targetIsGivenOutOnce() {
        LaunchTarget.openPlan("math", "ОГЭ")
        assertEquals(Target.Plan("math", "ОГЭ"), LaunchTarget.consume())
        // `consume` clears the target, so a second call gives null.
        assertNull(LaunchTarget.consume())
    }

    @Test
    fun planWithEmptySubjectIsDropped() {
        // `LaunchTarget` is a single shared object, so any target left over from another test is
        // cleared first.
        LaunchTarget.consume()
        LaunchTarget.openPlan("", "ОГЭ")
        assertNull(LaunchTarget.pending.value)
        // An earlier target stays when a broken one arrives.
        LaunchTarget.openReview()
        LaunchTarget.openPlan("math", "")
        assertEquals(Target.Review, LaunchTarget.consume())
    }
}
