package com.mitafen.privera.feature.periodic.presentation

import kotlinx.serialization.Serializable

/** Вид таблицы. */
@Serializable
enum class TableForm { SHORT, LONG }
