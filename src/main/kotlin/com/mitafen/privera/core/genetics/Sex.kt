/*
 * Sex of a parent or an offspring: female or male.
 */
package com.mitafen.privera.core.genetics

enum class Sex { FEMALE, MALE }
