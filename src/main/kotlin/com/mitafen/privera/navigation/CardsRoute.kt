package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/** Karty z talii `deck`. */
@Serializable
data class CardsRoute(val deck: String) : AppRoute
