/*
 * Decodes bytes as UTF-8 with decodeToString, which turns malformed sequences into replacement
 * characters instead of throwing.
 */
package com.mitafen.privera.core.util

fun ByteArray.decodeUtf8(): String = decodeToString()
