/*
 * Renders a fixed Russian text label for the receipt e-mail field.
 */
package com.mitafen.privera.feature.support.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ReceiptEmailLabel() = Text("Почта для чека")
