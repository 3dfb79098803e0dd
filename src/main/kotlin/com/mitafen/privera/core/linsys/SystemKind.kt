/*
 * Declares three kinds of system, in the order ONE, NONE, INFINITE.
 */
package com.mitafen.privera.core.linsys

public enum class SystemKind { ONE, NONE, INFINITE }
