@file:JvmName("ProteinStoreKt")

package com.mitafen.privera.feature.protein.presentation

import com.mitafen.privera.core.protein.ProteinInput
import com.mitafen.privera.core.protein.ProteinTask

/** Пример входных данных для каждого задания. */
val PROTEIN_EXAMPLES = mapOf(
    ProteinTask.PROTEIN to ProteinInput(),
    ProteinTask.TRNA to ProteinInput(task = ProteinTask.TRNA, chain = "ГЦТАГЦГААГГАЦТА"),
    ProteinTask.HAIRPIN to
        ProteinInput(
            task = ProteinTask.HAIRPIN,
            chain = "ГЦЦАГАЦААЦТГГЦАЦГТТААГЦАТТГГГАА",
        ),
)
