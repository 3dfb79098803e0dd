/*
 * Shared composable lambdas for a back-arrow icon and a chevron, created once so callers can pass
 * them as slot content.
 */
package com.mitafen.privera.designsystem.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.mitafen.privera.icons.backIcon

@JvmField
internal val backIconContent: @Composable () -> Unit = @Composable {
    // The tint follows the current theme's onBackground color.
    androidx.compose.material3.Icon(
        imageVector = backIcon,
        contentDescription = "Назад",
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

@JvmField
internal val chevronContent: @Composable () -> Unit = @Composable {
    Chevron()
}
