package com.mitafen.privera.core.chem

/** Блок периодической таблицы: s, p, d или f. */
enum class ElementBlock { S, P, D, F }
