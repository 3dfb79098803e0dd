/*
 * Declares three fixed cases: NONE, VOLTAGE and CURRENT.
 */
package com.mitafen.privera.core.circuit

enum class Known { NONE, VOLTAGE, CURRENT }
