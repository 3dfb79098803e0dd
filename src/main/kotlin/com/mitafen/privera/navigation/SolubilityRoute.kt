package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/** The solubility reference module. */
@Serializable data object SolubilityRoute : AppRoute
