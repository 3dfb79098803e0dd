/*
 * A circuit part holding only an id, so data-class equality compares ids alone.
 */
package com.mitafen.privera.core.circuit

data class Resistor(override val id: Int) : Part
