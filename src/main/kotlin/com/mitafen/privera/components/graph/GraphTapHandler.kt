/*
 * For each tap, reads the current frame from shared state at that moment, runs pick on it, and
 * stores the result in picked, so every new tap replaces the earlier selection.
 */
package com.mitafen.privera.components.graph

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** Обработчик касаний поля графика: выбирает объект под касанием и сохраняет его в [picked]. */
internal class GraphTapHandler(

    private val frame: State<GraphFrame>,

    private val picked: MutableState<Picked?>,

) : PointerInputEventHandler {

    override suspend operator fun PointerInputScope.invoke() {

        // toPx converts the 12 dp hit radius with the scope's density, so it is in pixels like the
        // tap offset that pick measures against.
        detectTapGestures { tap -> picked.value = pick(frame.value, tap, 12.dp.toPx()) }

    }

}
