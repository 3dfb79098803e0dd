package com.mitafen.privera.core.genetics

/**
 * Error with a human-readable `message`.
 */
class GenotypeError(message: String) : Exception(message)
