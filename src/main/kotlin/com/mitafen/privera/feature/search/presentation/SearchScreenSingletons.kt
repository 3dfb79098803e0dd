/*
 * Holds the search field's clear icon and its hint text as object-level composable lambdas, so
 * every caller shares the same two instances.
 */
package com.mitafen.privera.feature.search.presentation

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mitafen.privera.icons.closeIcon

/** Общие лямбды поля поиска: иконка «Очистить» и подсказка ввода. */
internal object SearchScreenSingletons {
    val closeIconLambda: @Composable () -> Unit = {
        Icon(closeIcon, "Очистить")
    }
    val formulaLabelLambda: @Composable () -> Unit = {
        Text("Формула, правило, теорема…")
    }
}
