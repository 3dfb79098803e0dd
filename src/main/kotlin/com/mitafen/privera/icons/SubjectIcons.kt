/*
 * Pairs school subjects with Material icon vectors: six top-level properties each expose one
 * built-in icon, and a string-key lookup resolves keys to those properties, so callers can use
 * either form.
 */
package com.mitafen.privera.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Science
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Getter-only properties keep no backing field, so each access reads the icon from Icons again.
 */
val mathIcon: ImageVector get() = Icons.Filled.Functions
val physicsIcon: ImageVector get() = Icons.Filled.Bolt
/**
 * The AutoMirrored icon flips horizontally in right-to-left layouts, unlike the other five.
 */
val russianIcon: ImageVector get() = Icons.AutoMirrored.Filled.MenuBook
val chemistryIcon: ImageVector get() = Icons.Filled.Science
val informaticsIcon: ImageVector get() = Icons.Filled.Computer
val biologyIcon: ImageVector get() = Icons.Filled.Eco

/**
 * Keys match exactly and case-sensitively; any unknown key yields null rather than a fallback
 * icon.
 */
fun subjectIcon(iconKey: String): ImageVector? = when (iconKey) {
    "math" -> mathIcon
    "physics" -> physicsIcon
    "russian" -> russianIcon
    "chemistry" -> chemistryIcon
    "informatics" -> informaticsIcon
    "biology" -> biologyIcon
    else -> null
}
