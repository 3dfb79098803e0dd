/*
 * Holds the expression field's label as a composable lambda, created once in this object and
 * reused.
 */
package com.mitafen.privera.feature.truth.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsTruthScreen {
    /** Label of the expression field. */
    internal val expressionLabel: @Composable () -> Unit = {
        Text("\u0412\u044b\u0440\u0430\u0436\u0435\u043d\u0438\u0435")
    }
}
