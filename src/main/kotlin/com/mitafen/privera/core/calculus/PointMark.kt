/*
 * Three kinds of mark: maximum, minimum and inflection point.
 */
package com.mitafen.privera.core.calculus

public enum class PointMark { MAX, MIN, INFLECTION }
