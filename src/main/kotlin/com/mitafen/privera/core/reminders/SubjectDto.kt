/*
 * Serializable value pairing one string field with one integer field.
 */
package com.mitafen.privera.core.reminders

import kotlinx.serialization.Serializable

@Serializable
internal class SubjectDto(val t: String, val n: Int)
