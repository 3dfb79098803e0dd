package com.mitafen.privera.core.calculus

/** Kind of a sign line. */
enum class SignLineKind { MONOTONY, CONVEXITY, INTERVALS }
