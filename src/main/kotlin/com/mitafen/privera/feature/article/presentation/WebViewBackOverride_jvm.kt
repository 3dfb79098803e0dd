package com.mitafen.privera.feature.article.presentation

import androidx.compose.runtime.Composable

/** На JVM ничего не делает. */
@Composable
fun WebViewBackOverride(onBack: () -> Unit) {}
