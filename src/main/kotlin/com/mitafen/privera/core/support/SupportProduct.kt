package com.mitafen.privera.core.support

/** A tip product with its price label. */
data class SupportProduct(val id: String, val price: String)
