package com.mitafen.privera.feature.protein.presentation

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Renders a *raw* nucleotide text field through [ProteinStore.shown], one char per char (display only). */
internal object NucleotideTransformation : VisualTransformation {
    /**
     * The Identity offset mapping only holds while ProteinStore.shown yields exactly one character
     * per input character; otherwise cursor and selection positions drift.
     */
    override fun filter(text: AnnotatedString): TransformedText =
        TransformedText(
            AnnotatedString(text.text.map { ProteinStore.shown(it) }.joinToString("")),
            OffsetMapping.Identity,
        )
}
