/*
 * Keeps the close-icon content in an object, so the lambda is created once and every caller reuses
 * that same instance.
 */
package com.mitafen.privera.feature.calculator.presentation

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.mitafen.privera.icons.closeIcon

/** Иконка закрытия расчёта для панели калькулятора. */
object ComposableSingletons {
    /**
     * Being internal, it is visible only within this module; the content description is the text
     * that accessibility services announce.
     */
    internal val closeCalculationIcon: @Composable () -> Unit = {
        Icon(
            closeIcon,
            contentDescription = "Закрыть расчёт",
        )
    }
}
