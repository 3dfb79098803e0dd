/*
 * Value type pairing a section slug with a title, equal by field values.
 */
package com.mitafen.privera.core.model

data class Section(val slug: String, val title: String)
