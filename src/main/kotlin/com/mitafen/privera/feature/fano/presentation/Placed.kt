package com.mitafen.privera.feature.fano.presentation

import com.mitafen.privera.core.fano.TreeLeaf

/** Размещённый узел дерева: код и координата x. */
internal data class Placed(
    val code: String,
    val x: Float,
    val leaf: TreeLeaf?,
    val inner: Boolean = false,
)
