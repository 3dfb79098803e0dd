package com.mitafen.privera.feature.periodic.presentation

/** Тон подложки клетки. */
enum class Tint { MAIN, SIDE, P, D, F, NONMETAL }
