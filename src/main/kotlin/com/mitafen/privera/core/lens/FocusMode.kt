package com.mitafen.privera.core.lens

/** How the lens is characterised. */
enum class FocusMode(val title: String) {
    /**
     * Each title pairs the symbol with its unit: centimetres for F, dioptres for D.
     */
    FOCUS("F, см"),
    POWER("D, дптр"),
}
