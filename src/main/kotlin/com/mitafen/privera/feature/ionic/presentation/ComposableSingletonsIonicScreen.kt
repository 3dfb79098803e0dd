/*
 * Holds fixed composable lambdas for the equation field's label, placeholder and supporting text,
 * so each is built once at top level.
 */
package com.mitafen.privera.feature.ionic.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ionicEquationLabel: @Composable () -> Unit = {
    Text("Вещества или схема реакции")
}

internal val ionicEquationPlaceholder: @Composable () -> Unit = {
    Text("например, CuSO4 + NaOH")
}

internal val ionicEquationSupportingText: @Composable () -> Unit = {
    Text("Только исходные вещества — продукты допишет обмен ионами")
}
