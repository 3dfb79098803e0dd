package com.mitafen.privera.core.fractions

/** Reason the fraction solver cannot do an operation (reported to the user). */
class FracError(message: String) : Exception(message)
