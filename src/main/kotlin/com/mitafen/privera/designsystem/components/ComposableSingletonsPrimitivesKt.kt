/*
 * Holds one reusable, empty RowScope lambda for row slots that need no content.
 */
package com.mitafen.privera.designsystem.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@JvmField
internal val emptyRowContent: @Composable RowScope.() -> Unit = @Composable {
}
