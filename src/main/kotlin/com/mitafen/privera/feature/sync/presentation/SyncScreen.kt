/*
 * Renders the device sync screen from SyncStore state and sends every user action back to the
 * store as a SyncContract intent. SyncScreen dispatches Load(link) once per link value, collects
 * the store's state and picks one view from it. With no panel open, state.on selects Connected or
 * Disconnected; otherwise the open panel (Waiting, ShowKey, Incoming or ConfirmDisable) is shown.
 * Each view receives store::dispatch as its callback and holds no state of its own beyond scroll
 * position and a remembered QR matrix. Action buttons in Disconnected, Waiting, Incoming and
 * ConfirmDisable are disabled while state.busy is true, while Cancel and Close stay clickable.
 */
package com.mitafen.privera.feature.sync.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.qr.QrEncoder
import com.mitafen.privera.core.sync.SyncLink
import com.mitafen.privera.core.sync.SyncStatus
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.CardGroup
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.designsystem.components.NotebookHeader
import com.mitafen.privera.designsystem.components.SectionLabel

/**
 * **Sync Screen**
 * Экран синхронизации между устройствами.
 * Отображает статус, включение и отключение синхронизации, подключение по QR-коду или коду восстановления.
 */
@Composable
fun SyncScreen(
    store: SyncStore,
    link: String,
    navController: NavController,
) {
    // The screen recomposes on each new state; collection pauses while the lifecycle is below
    // STARTED and resumes on return.
    val state by store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing

    // Keyed on link, so recompositions with the same link do not dispatch Load again, but a
    // different link restarts the effect and dispatches Load with the new value.
    LaunchedEffect(link) { store.dispatch(SyncContract.Intent.Load(link)) }

    // The scaffold padding is consumed before imePadding, so the keyboard inset is not added on
    // top of the bar padding and the code field in Waiting can stay above the keyboard;
    // verticalScroll lets taller panels scroll.
    Scaffold(
        topBar = {
            NotebookHeader(
                title = "Синхронизация",
                navigation = { BackButton { navController.popBackStack() } },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = spacing.gutter, vertical = spacing.xl),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // The message is drawn above whichever view is chosen below, so it also appears over
            // open panels.
            state.message?.let { Hint(it) }
            // An open panel takes precedence over state.on: while ShowKey is open, for example,
            // the Connected status card is hidden even though sync is on.
            when (val panel = state.panel) {
                SyncContract.Panel.None ->
                    if (state.on) Connected(state, store::dispatch) else Disconnected(state, store::dispatch)
                is SyncContract.Panel.Waiting -> Waiting(panel, state, store::dispatch)
                is SyncContract.Panel.ShowKey -> ShowKey(panel, store::dispatch)
                is SyncContract.Panel.Incoming -> Incoming(panel, state, store::dispatch)
                SyncContract.Panel.ConfirmDisable -> ConfirmDisable(state, store::dispatch)
            }
        }
    }
}

/**
 * Entry view when sync is off: Enable creates the first copy from this device, and WaitForKey asks
 * the store to open the Waiting panel so this device can join an existing copy.
 */
@Composable
private fun Disconnected(
    state: SyncContract.State,
    onIntent: (SyncContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Paragraph(
        "Ответы, ошибки, повторение и избранное станут одинаковыми на всех " +
            "ваших устройствах. Регистрация не нужна: копия на сервере зашифрована " +
            "кодом, который есть только у вас.",
    )
    Column(verticalArrangement = Arrangement.spacedBy(spacing.m)) {
        Button(
            onClick = { onIntent(SyncContract.Intent.Enable) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Создать первую копию") }
        OutlinedButton(
            onClick = { onIntent(SyncContract.Intent.WaitForKey) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Подключить это устройство") }
    }
    // A deleted copy is reported only here, using the same SyncText wording that Connected uses
    // for its status line.
    if (state.status == SyncStatus.CopyDeleted) {
        Hint(SyncText.status(state.status, state.syncedAt))
    }
}

@Composable
private fun Connected(
    state: SyncContract.State,
    onIntent: (SyncContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    CardGroup {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(spacing.l),
        ) {
            SectionLabel("Статус")
            Text(
                SyncText.status(state.status, state.syncedAt),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Enabled depends on status rather than busy, so only an already running sync blocks a
            // second SyncNow request.
            FilledTonalButton(
                onClick = { onIntent(SyncContract.Intent.SyncNow) },
                enabled = state.status != SyncStatus.Running,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text("Синхронизировать сейчас") }
        }
    }
    CardGroup {
        // Dispatches ShowKey so the store opens the panel with the QR link and recovery code for a
        // second device.
        NavRow(
            "Подключить новое устройство",
            { onIntent(SyncContract.Intent.ShowKey) },
            subtitle = "Покажет QR и код восстановления",
        )
        GroupDivider()
        // Opens ConfirmDisable instead of disabling immediately; the actual choice is made there.
        NavRow("Выключить", { onIntent(SyncContract.Intent.AskDisable) })
    }
}

/**
 * Join panel for a device without sync: it shows panel.url as a QR code for an already connected
 * device and also offers manual recovery-code entry.
 */
@Composable
private fun Waiting(
    panel: SyncContract.Panel.Waiting,
    state: SyncContract.State,
    onIntent: (SyncContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Paragraph(
        "На устройстве, где синхронизация уже включена, наведите камеру на этот " +
            "код и подтвердите подключение. Экран ждёт десять минут.",
    )
    QrCode(panel.url)
    Column(verticalArrangement = Arrangement.spacedBy(spacing.m)) {
        Paragraph("Или введите код восстановления:")
        // The field is controlled by the store: each keystroke is dispatched as CodeChanged and
        // the value shown is read back from state.code, while codeError switches on the error
        // styling and hint.
        OutlinedTextField(
            value = state.code,
            onValueChange = { onIntent(SyncContract.Intent.CodeChanged(it)) },
            isError = state.codeError,
            supportingText = if (state.codeError) ({ Text("Проверьте код") }) else null,
            singleLine = true,
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
            keyboardActions = KeyboardActions(onDone = { onIntent(SyncContract.Intent.SubmitCode) }),
            modifier = Modifier.fillMaxWidth(),
        )
        // Requires a non-blank code as well as an idle store; pressing Done on the keyboard
        // dispatches the same SubmitCode intent.
        Button(
            onClick = { onIntent(SyncContract.Intent.SubmitCode) },
            enabled = !state.busy && state.code.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Подключить") }
        TextButton(
            onClick = { onIntent(SyncContract.Intent.ClosePanel) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Отмена") }
    }
}

/**
 * Read-only panel that takes no state, so its Close button is never disabled.
 */
@Composable
private fun ShowKey(
    panel: SyncContract.Panel.ShowKey,
    onIntent: (SyncContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Paragraph(
        "На новом устройстве наведите камеру на этот код или введите код " +
            "восстановления.",
    )
    QrCode(panel.url)
    CardGroup {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(spacing.m),
        ) {
            SectionLabel("Код восстановления")
            // SelectionContainer lets the user select and copy the recovery code, which the
            // monospace style keeps legible.
            SelectionContainer {
                Text(
                    text = panel.code,
                    style = PriveraTheme.text.mono,
                )
            }
        }
    }
    // The warning is shown right under the code because this panel is where the user sees it.
    Hint(
        "Сохраните этот код: потеряете все устройства — без него прогресс не вернуть. " +
            "Не показывайте его другим: с ним можно открыть вашу копию.",
    )
    OutlinedButton(
        onClick = { onIntent(SyncContract.Intent.ClosePanel) },
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) { Text("Закрыть") }
}

/**
 * Confirmation for an incoming link; the wording depends on the link kind and on whether sync is
 * already on, while the buttons are the same in every case.
 */
@Composable
private fun Incoming(
    panel: SyncContract.Panel.Incoming,
    state: SyncContract.State,
    onIntent: (SyncContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    // Four cases: a Pair link with sync on asks to add a device; a Pair link with sync off offers
    // to enable sync first; any other link with sync on means switching copies; and any other link
    // with sync off means joining and merging.
    val body =
        when {
            panel.link is SyncLink.Pair && state.on ->
                "Подключить новое устройство к вашей синхронизации?"
            panel.link is SyncLink.Pair ->
                "На этом устройстве синхронизация выключена. Включить её и подключить второе устройство?"
            state.on -> "Перейти на другую копию? Прогресс этого устройства объединится с ней."
            else -> "Подключить это устройство? Его прогресс объединится с копией."
        }
    Paragraph(body)
    Column(verticalArrangement = Arrangement.spacedBy(spacing.m)) {
        Button(
            onClick = { onIntent(SyncContract.Intent.ConfirmIncoming) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Подключить") }
        TextButton(
            onClick = { onIntent(SyncContract.Intent.ClosePanel) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Отмена") }
    }
}

/**
 * Both disable buttons send the same Disable intent and differ only in the deleteCopy flag.
 */
@Composable
private fun ConfirmDisable(
    state: SyncContract.State,
    onIntent: (SyncContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    Paragraph(
        "Прогресс на этом устройстве останется в любом случае. Если удалить копию, " +
            "остальные устройства тоже перестанут синхронизироваться.",
    )
    Column(verticalArrangement = Arrangement.spacedBy(spacing.m)) {
        OutlinedButton(
            onClick = { onIntent(SyncContract.Intent.Disable(deleteCopy = false)) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Только выключить") }
        OutlinedButton(
            onClick = { onIntent(SyncContract.Intent.Disable(deleteCopy = true)) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Удалить копию с сервера") }
        TextButton(
            onClick = { onIntent(SyncContract.Intent.ClosePanel) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Отмена") }
    }
}

/** QR-код ссылки, нарисованный по клеткам матрицы на светлой подложке. */
@Composable
private fun QrCode(url: String) {
    val palette = PriveraTheme.colors
    // The matrix is encoded again only when url changes, not on every recomposition.
    val matrix = remember(url) { QrEncoder.encode(url) }
    val description = "QR-код для подключения устройства"
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            modifier =
                Modifier
                    .background(palette.scanPaper, MaterialTheme.shapes.medium)
                    .padding(18.dp),
        ) {
            // A Canvas has no text for screen readers, so the description is added through
            // semantics.
            Canvas(
                Modifier
                    .size(216.dp)
                    .semantics { contentDescription = description },
            ) {
                // Cells are square and fill the canvas width; at density 2.0 the canvas is 432 px,
                // and with a 33-cell matrix each cell is about 13.09 px, so fractional offsets
                // occur.
                val cell = size.width / matrix.size
                for (y in 0 until matrix.size) {
                    for (x in 0 until matrix.size) {
                        // x selects the column and y selects the row, matching the topLeft offset
                        // below.
                        if (matrix[x, y]) {
                            drawRect(
                                palette.scanInk,
                                topLeft = Offset(x * cell, y * cell),
                                // Полпикселя сверху перекрывает стыки соседних клеток, чтобы между ними не было щелей.
                                size = Size(cell + 0.5f, cell + 0.5f),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Body text in the surface text colour; Hint below is the smaller, muted style used for secondary
 * notes.
 */
@Composable
private fun Paragraph(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
}

@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = PriveraTheme.colors.muted)
}
