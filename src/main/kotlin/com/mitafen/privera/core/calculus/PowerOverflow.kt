/*
 * Defines an ArithmeticException subtype that callers can catch apart from other arithmetic
 * errors.
 */
package com.mitafen.privera.core.calculus

/**
 * The no-argument superclass constructor leaves the message null.
 */
class PowerOverflow : ArithmeticException()
