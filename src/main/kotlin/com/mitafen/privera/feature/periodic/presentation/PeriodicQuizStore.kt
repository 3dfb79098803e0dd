/*
 * Runs one periodic-table quiz round as an MVI store. Dispatch folds tap, next, restart and form
 * intents into immutable state, then writes a JSON snapshot of that state to the saved slot. On
 * construction, the companion restores and checks that snapshot, or draws a fresh round when it is
 * missing or invalid. Each riddle accepts one tap, and Next advances only after that tap, setting
 * finished past the last riddle.
 */
package com.mitafen.privera.feature.periodic.presentation

import com.mitafen.privera.core.chem.ElementFactsTable
import com.mitafen.privera.core.chem.ElementRiddle
import com.mitafen.privera.core.chem.Elements
import com.mitafen.privera.core.chem.Riddle
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.mvi.Store
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.random.Random

/**
 * The same random draws both the initial round and every round started by Restart.
 */
class PeriodicQuizStore(
    private val saved: SavedSlot = SavedSlot.None,
    private val random: Random = Random.Default,
) : Store<PeriodicQuizContract.State, PeriodicQuizContract.Intent, PeriodicQuizContract.SideEffect>(
    restore(saved)
        ?: PeriodicQuizContract.State(riddles = ElementRiddle.round(random)),
) {
    override fun dispatch(intent: PeriodicQuizContract.Intent) {
        when (intent) {
            is PeriodicQuizContract.Intent.Tap ->
                if (intent.number in 1..Elements.all.size) {
                    update { st ->
                        if (st.finished || st.tapped != null) {
                            st
                        } else {
                            st.copy(
                                score =
                                    st.score +
                                        if (st.riddle?.number == intent.number) {
                                            1
                                        } else {
                                            0
                                        },
                                tapped = intent.number,
                            )
                        }
                    }
                }

            PeriodicQuizContract.Intent.Next -> update { st ->
                if (st.finished || st.tapped == null) {
                    st
                } else if (st.index + 1 >= st.riddles.size) {
                    st.copy(finished = true)
                } else {
                    st.copy(
                        index = st.index + 1,
                        tapped = null,
                    )
                }
            }

            PeriodicQuizContract.Intent.Restart -> {
                val round = ElementRiddle.round(random)
                // Form is not in this copy, so the chosen table form survives a restart.
                update { st ->
                    st.copy(
                        riddles = round,
                        index = 0,
                        score = 0,
                        tapped = null,
                        finished = false,
                    )
                }
            }

            is PeriodicQuizContract.Intent.SetForm -> update { st -> st.copy(form = intent.form) }
        }
        // The snapshot is written after every intent, even one that left the state unchanged.
        val after = state.value
        saved.write(
            json.encodeToString(
                Snapshot.serializer(),
                Snapshot(
                    after.riddles,
                    after.index,
                    after.score,
                    after.tapped,
                    after.finished,
                    after.form,
                ),
            ),
        )
    }

    /**
     * form defaults to SHORT so snapshots saved without it still decode.
     */
    @Serializable
    private data class Snapshot(
        val riddles: List<Riddle>,
        val index: Int,
        val score: Int,
        val tapped: Int?,
        val finished: Boolean,
        val form: TableForm = TableForm.SHORT,
    )

    private companion object {
        /**
         * Unknown keys are skipped, so snapshots carrying extra fields still load.
         */
        val json = Json { ignoreUnknownKeys = true }

        /**
         * Returns a state only if the snapshot decodes and passes the consistency checks below;
         * otherwise it returns null.
         */
        fun restore(saved: SavedSlot): PeriodicQuizContract.State? {
            val raw = saved.read() ?: return null
            // A missing or undecodable snapshot yields null, so the store starts a fresh round
            // instead of failing.
            val s = runCatching { json.decodeFromString(Snapshot.serializer(), raw) }.getOrElse { return null }
            // Saved progress that does not fit a school round is discarded.
            val consistent =
                s.riddles.size == ElementRiddle.ROUND &&
                    s.riddles.all { it.number in ElementFactsTable.SCHOOL } &&
                    s.index in s.riddles.indices &&
                    s.score in 0..(s.index + 1) &&
                    (s.tapped == null || s.tapped in 1..Elements.all.size)
            if (!consistent) return null
            return PeriodicQuizContract.State(s.riddles, s.index, s.score, s.tapped, s.finished, s.form)
        }
    }
}
