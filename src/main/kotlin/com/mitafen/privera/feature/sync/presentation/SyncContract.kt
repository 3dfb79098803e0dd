/*
 * Declares the Sync screen's state, the panels it can show and the user intents sent to it; State
 * holds the sync status, the last sync time, one visible Panel and the fields for typing a code.
 */
package com.mitafen.privera.feature.sync.presentation

import com.mitafen.privera.core.sync.SyncLink
import com.mitafen.privera.core.sync.SyncStatus

// MVI types for the Sync screen.
object SyncContract {
    /**
     * Defaults give a screen with sync off, no panel, no work running and an empty, error-free
     * code.
     */
    data class State(
        val status: SyncStatus = SyncStatus.Off,
        val syncedAt: Long? = null,
        val panel: Panel = Panel.None,
        val busy: Boolean = false,
        val code: String = "",
        val codeError: Boolean = false,
        val message: String? = null,
    ) {
        /**
         * True for every status except Off and CopyDeleted, so a deleted copy also reads as sync
         * being off.
         */
        val on: Boolean get() = status != SyncStatus.Off && status != SyncStatus.CopyDeleted
    }

    // Which panel is shown — exactly one at a time.
    sealed interface Panel {
        data object None : Panel

        data class Waiting(val url: String) : Panel

        data class ShowKey(val url: String, val code: String) : Panel

        data class Incoming(val link: SyncLink) : Panel

        // Asks for confirmation before sync is turned off.
        data object ConfirmDisable : Panel
    }

    sealed interface Intent {
        data class Load(val link: String) : Intent

        data object Enable : Intent
        data object WaitForKey : Intent
        data object ShowKey : Intent

        data class CodeChanged(val value: String) : Intent
        data object SubmitCode : Intent
        data object ConfirmIncoming : Intent
        data object ClosePanel : Intent

        data object AskDisable : Intent
        data class Disable(val deleteCopy: Boolean) : Intent
        data object SyncNow : Intent
    }

    /**
     * Marker type with no members of its own.
     */
    interface SideEffect
}
