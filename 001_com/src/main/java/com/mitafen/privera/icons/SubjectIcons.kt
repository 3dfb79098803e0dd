package com.mitafen.privera.icons

import androidx.compose.ui.graphics.vector.ImageVector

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
