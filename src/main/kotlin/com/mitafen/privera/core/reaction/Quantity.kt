/*
 * Lists the quantities mass, amount and volume with their symbols and units: grams, moles, litres.
 */
package com.mitafen.privera.core.reaction

enum class Quantity(val symbol: String, val unit: String) {
    MASS("m", "г"),
    AMOUNT("n", "моль"),
    VOLUME("V", "л");
}
