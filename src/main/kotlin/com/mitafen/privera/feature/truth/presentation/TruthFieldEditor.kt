/*
 * Bundles the store and the field's mutable value into one function object for the expression
 * field's change callback.
 */
package com.mitafen.privera.feature.truth.presentation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Forwards every change of the expression field to the screen's edit handler.
 */
private class TruthFieldEditor(
    private val store: TruthStore,
    private val fieldState: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    /**
     * Hands the store, field state and new value to edit unchanged.
     */
    override fun invoke(value: TextFieldValue) = edit(store, fieldState, value)
}
