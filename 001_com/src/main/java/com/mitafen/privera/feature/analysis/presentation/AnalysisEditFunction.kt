package com.mitafen.privera.feature.analysis.presentation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Ссылка на функцию редактирования поля выражения: передаёт новое значение
 * поля вместе с хранилищем и состоянием поля в [edit].
 */
internal class AnalysisEditFunction(
    private val store: AnalysisStore,
    private val fieldState: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        // Every call passes the same store and fieldState; only the edited value changes.
        edit(store, fieldState, value)
    }
}
