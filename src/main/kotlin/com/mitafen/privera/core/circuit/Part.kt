package com.mitafen.privera.core.circuit

/** Элемент цепи с идентификатором. */
sealed interface Part { val id: Int }
