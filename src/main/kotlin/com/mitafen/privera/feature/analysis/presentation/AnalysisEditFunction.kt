package com.mitafen.privera.feature.analysis.presentation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Ссылка на функцию редактирования поля выражения: передаёт новое значение
 * поля вместе с хранилищем и состоянием поля.
 */
internal class AnalysisEditFunction(
    private val store: AnalysisStore,
    private val fieldState: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        // The same rule as the screen's edit: over-long text is rejected whole.
        if (value.text.length <= AnalysisStore.MAX_FUNCTION) {
            fieldState.value = value
            store.dispatch(AnalysisContract.Intent.SetFunction(value.text))
        }
    }
}
