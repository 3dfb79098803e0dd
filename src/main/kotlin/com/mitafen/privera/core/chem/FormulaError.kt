/*
 * Declares an exception that carries only a message, with no cause.
 */
package com.mitafen.privera.core.chem

class FormulaError(message: String) : Exception(message)
