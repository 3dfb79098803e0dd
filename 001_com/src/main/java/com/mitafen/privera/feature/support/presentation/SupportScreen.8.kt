package com.mitafen.privera.feature.support.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.icons.favoriteFilledIcon

// Content of the support button: the label depends on whether a payment is pending or already made.
@Composable
private fun RowScope.LevelsButtonContent(state: SupportContract.State, spacing: PriveraSpacing) {
    // No description, because the Text beside it already names the button for screen readers.
    Icon(favoriteFilledIcon, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(
        text = when {
            // waiting is checked before thanked, so when both are set the label offers to pay
            // again.
            state.waiting -> "Оплатить заново"
            state.thanked -> "Поддержать ещё раз"
            else -> "Поддержать"
        },
        modifier = Modifier.padding(start = spacing.s),
    )
}

private fun onEmailFocusChanged(
    onFocus: (Boolean) -> Unit,
    focusState: FocusState,
) {
    onFocus(focusState.isFocused)
}

@Composable
private fun EmailSupportingText(showError: Boolean) {
    Text(if (showError) "Похоже, в адресе ошибка" else "Чек придёт на эту почту")
}

private fun SemanticsPropertyReceiver.waitingSemantics() {
    // Polite makes screen readers announce changes to this node after current speech ends, without
    // interrupting it.
    liveRegion = LiveRegionMode.Polite
}
