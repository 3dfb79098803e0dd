package com.mitafen.privera.feature.analysis.presentation

/** Поле введення, у яке йде вставка. */
internal enum class InsertTarget { FUNCTION, FROM, TO }
