/*
 * Pairs a bundled package id with its shipped version.
 */
package com.mitafen.privera.core.content

internal data class BundledPackage(val id: String, val version: Int)
