package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.support.SupportProduct
import com.mitafen.privera.designsystem.components.SectionLabel

@Suppress("LongMethod")
@Composable
private fun Levels(
    products: List<SupportProduct>,
    selected: SupportProduct?,
    state: SupportContract.State,
    onSelect: (SupportProduct) -> Unit,
    onEmail: (String) -> Unit,
    onBuy: () -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(spacing.s)) {
        SectionLabel(
            text = "Сколько",
            modifier = Modifier.padding(start = spacing.xs, top = spacing.xs),
        )

        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            products.forEach { product ->
                val onClick = remember(onSelect, product) { { onSelect(product) } }
                Level(
                    product = product,
                    selected = product == selected,
                    onClick = onClick,
                )
            }
        }

        // One remembered requester is shared by the modifier and the effect. A new instance per
        // recomposition would detach them.
        val payment = remember { BringIntoViewRequester() }
        var typing by remember { mutableStateOf(false) }
        val density = LocalDensity.current
        val ime = WindowInsets.ime

        // Пока поле ввода в фокусе, держим блок оплаты в видимой части,
        // пока клавиатура выезжает.
        LaunchedEffect(typing) {
            if (typing) {
                // Each change of the keyboard's bottom inset emits, so the request repeats through
                // the whole slide-in animation. When typing turns false the effect restarts and
                // the collection is cancelled.
                snapshotFlow { ime.getBottom(density) }.collect { payment.bringIntoView() }
            }
        }

        Column(
            modifier = Modifier.bringIntoViewRequester(payment),
            verticalArrangement = Arrangement.spacedBy(spacing.s),
        ) {
            if (state.needsEmail) {
                EmailField(
                    state = state,
                    onEmail = onEmail,
                    onFocus = { typing = it },
                )
            }
            if (state.waiting) Waiting()

            // Disabled while a purchase runs. An email is required only when needsEmail is set,
            // and then it must be valid.
            val enabled = !state.buying && (!state.needsEmail || state.emailValid)
            Button(
                onClick = onBuy,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .height(56.dp),
                enabled = enabled,
            ) {
                // The spinner takes the label's place during a purchase. The button is already
                // disabled then, so repeat taps do nothing.
                if (state.buying) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(22.dp),
                        strokeWidth = 2.5.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Text("Поддержать")
                }
            }
            if (state.needsEmail) OfferNote()
        }
    }
}
