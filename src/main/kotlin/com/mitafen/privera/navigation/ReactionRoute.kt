package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

// Leaf route without arguments
@Serializable
object ReactionRoute : AppRoute
