/*
 * Exception that carries only a message and is visible only inside its module.
 */
package com.mitafen.privera.core.circuit

internal class CircuitError(message: String) : Exception(message)
