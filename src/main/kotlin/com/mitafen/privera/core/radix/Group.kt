package com.mitafen.privera.core.radix

/** Eine Gruppe aus oberer und unterer Zeile. */
data class Group(val top: String, val bottom: String, val padTop: Int, val step: Int)
