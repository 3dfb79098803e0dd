package com.mitafen.privera.feature.periodic.presentation

import com.mitafen.privera.core.chem.Elements
import com.mitafen.privera.core.model.ExamTask
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.mvi.Store
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The Periodic screen's Store.
 *
 * State = [PeriodicContract.State] (selected ∣ form ∣ highlight ∣ tasks). The arrival intent
 * [PeriodicContract.Intent.Load] calls [examTasks]; a failure leaves the tasks as null.
 * [selected], [form] and the highlight restore on "recreate" from [SavedSlot]. [examTasks] is a
 * provider, so data can come both from the real source and from a stub.
 */
class PeriodicStore(
    private val saved: SavedSlot = SavedSlot.None,
    private val examTasks: suspend () -> List<ExamTask> = { emptyList() },
) : Store<PeriodicContract.State, PeriodicContract.Intent, PeriodicContract.SideEffect>(
    restore(saved),
) {

    override fun dispatch(intent: PeriodicContract.Intent) {
        when (intent) {
            // The arrival hit: a separate path — one coroutine through runCatching, in scope.
            PeriodicContract.Intent.Load -> scope.launch {
                // Any exception from the provider becomes null tasks, while an empty list stays a
                // real empty result.
                val tasks = runCatching { examTasks() }.getOrNull()
                update { it.copy(examTasks = tasks) }
            }
            else -> { when (intent) {
                is PeriodicContract.Intent.Select ->
                    // Only a known element is selected. Re-tapping the same one deselects it
                    // (selected = null).
                    if (intent.number in 1..Elements.all.size) {
                        // With 8 selected, Select(8) clears the selection and Select(6) selects 6;
                        // an out-of-range number changes nothing.
                        update { it.copy(selected = if (it.selected == intent.number) null else intent.number) }
                    }
                is PeriodicContract.Intent.SetForm -> update { it.copy(form = intent.form) }
                is PeriodicContract.Intent.SetHighlight ->
                    update { it.copy(highlight = intent.highlight) }
                // Never reached, since Load is handled by the outer branch; it only keeps this
                // when exhaustive.
                PeriodicContract.Intent.Load -> Unit // covered above.
            }
            // selected ∣ form ∣ highlight → "recreate". The arrival Load goes through the branch
            // above without saving.
            val now = state.value
            // Runs after the update, so the snapshot holds the new values; it is written even when
            // an out-of-range Select changed nothing, and tasks are never saved.
            saved.write(
                json.encodeToString(
                    Snapshot.serializer(),
                    Snapshot(now.selected, now.form, now.highlight),
                ),
            )
            }
        }
    }

    /** What is saved for "recreate". */
    @Serializable
    private data class Snapshot(
        val selected: Int?,
        val form: TableForm,
        /** When the field is absent from the saved JSON — NORMAL by default. */
        val highlight: Highlight = Highlight.NORMAL,
    )

    private companion object {
        /**
         * Extra keys in a saved snapshot are skipped instead of failing the decode.
         */
        val json = Json { ignoreUnknownKeys = true }

        /** Restore the saved state. A selected number outside the table → as if there were none. */
        fun restore(saved: SavedSlot): PeriodicContract.State {
            val raw = saved.read() ?: return PeriodicContract.State()
            // A corrupt/old snapshot is not an error: proceed as if there were none.
            val snapshot = runCatching { json.decodeFromString(Snapshot.serializer(), raw) }.getOrNull()
                ?: return PeriodicContract.State()
            // A saved selection of 0 or one past the table size restores as null.
            return PeriodicContract.State(
                selected = snapshot.selected?.takeIf { it in 1..Elements.all.size },
                form = snapshot.form,
                highlight = snapshot.highlight,
            )
        }
    }
}
