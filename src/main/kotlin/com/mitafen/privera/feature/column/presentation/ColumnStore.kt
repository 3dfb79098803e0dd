/*
 * Keeps the column-arithmetic screen state. Operand, operation and division-mode intents go
 * through recompute, which applies the edit, recomputes the result with ColumnArithmetic.compute
 * and clears the step cursor. Step intents only move step within 1..caption count, and a null step
 * means all captions are shown. Open applies its optional op on the first dispatch only.
 */
package com.mitafen.privera.feature.column.presentation

import com.mitafen.privera.core.column.ColumnArithmetic
import com.mitafen.privera.core.column.ColumnResult
import com.mitafen.privera.core.mvi.Store
import kotlin.math.max
import kotlin.math.min

/**
 * Column state machine (MVI): edits to the operands, the operation or the
 * division mode recompute the result; the step cursor navigates the computed
 * captions.
 */
class ColumnStore : Store<ColumnContract.State, ColumnContract.Intent, ColumnContract.SideEffect>(
    ColumnContract.State(),
) {

    /**
     * Set by the first Open, so any later Open returns without changing state.
     */
    private var opened = false

    override fun dispatch(intent: ColumnContract.Intent) {
        when (intent) {
            is ColumnContract.Intent.Open -> {
                if (opened) return
                opened = true
                intent.op?.let { op -> recompute { it.copy(op = op) } }
            }

            is ColumnContract.Intent.SetA -> recompute { it.copy(a = digits(intent.value)) }
            is ColumnContract.Intent.SetB -> recompute { it.copy(b = digits(intent.value)) }
            is ColumnContract.Intent.SetOp -> recompute { it.copy(op = intent.op) }
            is ColumnContract.Intent.SetDivideMode ->
                recompute { it.copy(divideMode = intent.mode) }

            ColumnContract.Intent.StartSteps -> update { s ->
                if (s.result is ColumnResult.Done) s.copy(step = 1) else s
            }

            ColumnContract.Intent.Next -> update { s ->
                val n = (s.result as? ColumnResult.Done)?.layout?.captions?.size
                    ?: return@update s
                // Next needs a Done result and stops at the caption count: step 3 with 3 captions
                // stays 3. A null step stays null, so Next does not leave show-all mode.
                s.copy(step = s.step?.let { min(it + 1, n) })
            }

            // Back stops at 1 and, like Next, leaves a null step as it is. It does not check the
            // result.
            ColumnContract.Intent.Back -> update { s ->
                s.copy(step = s.step?.let { max(it - 1, 1) })
            }

            ColumnContract.Intent.ShowAll -> update { it.copy(step = null) }
        }
    }

    private fun recompute(change: (ColumnContract.State) -> ColumnContract.State) {
        update { s ->
            val next = change(s)
            next.copy(
                result = ColumnArithmetic.compute(
                    next.op, next.a, next.b, next.divideMode,
                ),
                step = null,
            )
        }
    }

    // Digits only (plus '.' normalized to ',' and a single separator),
    // capped at 12 digits.
    private fun digits(value: String): String {
        val out = StringBuilder()
        var length = 0
        // Periods become commas first, so "1.5" and "1,5" both give "1,5".
        for (c in value.replace('.', ',')) {
            when {
                // Digits after the twelfth are dropped. The separator does not count toward the
                // cap.
                c in '0'..'9' && length < 12 -> {
                    out.append(c)
                    length++
                }

                // Later separators are skipped, so "1,2,3" gives "1,23".
                c == ',' && ',' !in out -> out.append(c) // one separator
                else -> Unit
            }
        }
        return out.toString()
    }
}
