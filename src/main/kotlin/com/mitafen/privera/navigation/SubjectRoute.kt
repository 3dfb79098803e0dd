package com.mitafen.privera.navigation

import kotlinx.serialization.Serializable

/** The screen of one subject. */
@Serializable data class SubjectRoute(val subject: String) : AppRoute
