/*
 * Three composables for a purchase flow on the support screen: a tappable offer note, an email
 * input and a pending-payment status row. The email field holds no state of its own. It reads
 * email, emailValid and buying from SupportContract.State and reports edits and focus changes
 * through callbacks, so the caller owns every update. The other two read only theme values and the
 * URI handler from the composition.
 */
package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.appconfig.openSafely

/**
 * Note about the offer terms; tapping it opens the offer page.
 */
@Composable
internal fun OfferNote() {
    // Keying remember on the handler keeps one click lambda across recompositions and rebuilds it
    // only if the handler changes; openSafely receives the offer address.
    val uriHandler = LocalUriHandler.current
    // Modifier order matters: clip comes before clickable so the ripple stays inside the small
    // shape, and padding comes after it so the padded area still responds to taps.
    Text(
        "Оплачивая, вы принимаете условия оферты",
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.small)
                .clickable(
                    role = Role.Button,
                    onClick = remember(uriHandler) { { uriHandler.openSafely("https://pay.example/offer") } },
                ).padding(vertical = PriveraTheme.spacing.s),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.primary,
        textAlign = TextAlign.Center,
    )
}

/**
 * Email input for the purchase; it shows an error once a non-blank address is not valid and is
 * disabled while a purchase is in progress.
 */
@Composable
internal fun EmailField(
    state: SupportContract.State,
    onEmail: (String) -> Unit,
    onFocus: (Boolean) -> Unit,
) {
    // A blank field never counts as invalid, so an empty input shows the hint rather than an
    // error. For example, "" gives false, while "a@" with emailValid false gives true.
    val invalid = state.email.isNotBlank() && !state.emailValid
    // The field always displays state.email, so typed text appears only after the caller writes it
    // back into state. The focus lambda is remembered per callback and forwards just isFocused.
    OutlinedTextField(
        value = state.email,
        onValueChange = onEmail,
        singleLine = true,
        enabled = !state.buying,
        label = { Text("Ваш email (почта для чеков)") },
        isError = invalid,
        supportingText = {
            Text(
                if (invalid) {
                    "Нужен корректнее email — он требуется для платежа"
                } else {
                    "Покупка придёт почтой на этот адрес. Мы никого не рассылаем"
                },
            )
        },
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done,
        ),
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth().padding(top = PriveraTheme.spacing.s).onFocusChanged(
            remember(onFocus) { { focus: FocusState -> onFocus(focus.isFocused) } },
        ),
    )
}

/**
 * Progress note shown while the payment confirmation is pending.
 */
@Composable
internal fun Waiting() {
    // Read once so the background and the text share the same palette.
    val colors = PriveraTheme.colors
    // The top padding sits outside the background and leaves an unfilled gap, while the horizontal
    // padding sits inside it and insets the content. heightIn keeps the row at least 56dp tall.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .heightIn(min = 56.dp)
            .background(colors.well, MaterialTheme.shapes.medium)
            .padding(horizontal = PriveraTheme.spacing.l)
            // Lets screen readers announce the status as it appears.
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(PriveraTheme.spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indeterminate, because the code has no progress value to show.
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        // Muted color keeps this status text quieter than primary content.
        Text(
            "Ждём подтверждения оплаты. Передумали — выберите сумму и оплатите заново",
            color = colors.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
