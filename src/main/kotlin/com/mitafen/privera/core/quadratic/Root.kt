/*
 * Pairs a root's numeric value with its display text.
 */
package com.mitafen.privera.core.quadratic

/**
 * A plain class, so two roots are equal only when they are the same instance.
 */
class Root(val x: Double, val text: String)
