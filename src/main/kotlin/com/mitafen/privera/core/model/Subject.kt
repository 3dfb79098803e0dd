/*
 * Subject slug and title plus an icon key, compared by value.
 */
package com.mitafen.privera.core.model

data class Subject(val slug: String, val title: String, val iconKey: String)
