/*
 * Builds the settings screen: it collects the store's state once, dispatches Load when the screen
 * enters composition, and passes the state holder, store and notification permission down to the
 * cards. The cards cover content and update checks, settings for auto-update, theme and reminders,
 * sync, project links and support. Every user action becomes a SettingsContract.Intent sent to
 * SettingsStore.dispatch, and new values come back only through store.state, so no composable here
 * changes a setting itself. The only local state is the reminder dialog's open flag, which the
 * dialog buttons share as a MutableState.
 */
package com.mitafen.privera.feature.settings.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.reminders.rememberNotificationPermission
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import com.mitafen.privera.designsystem.components.SectionLabel
import com.mitafen.privera.feature.support.presentation.SupportPlate
import com.mitafen.privera.feature.support.presentation.supportTitleStyle
import com.mitafen.privera.icons.priveraMark
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import com.mitafen.privera.core.reminders.NotificationPermission
import com.mitafen.privera.core.reminders.reminderTimeLabel
import com.mitafen.privera.icons.getScheduleIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.State
import com.mitafen.privera.core.util.nowMillis
import com.mitafen.privera.designsystem.PriveraSpacing
import com.mitafen.privera.designsystem.components.GroupDivider
import com.mitafen.privera.designsystem.components.SegmentedTabs
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.mitafen.privera.core.appconfig.openSafely
import com.mitafen.privera.designsystem.components.GlyphBadge
import com.mitafen.privera.designsystem.components.IconBadge
import com.mitafen.privera.designsystem.components.BackButton
import com.mitafen.privera.designsystem.components.NotebookHeader
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Sync
import com.mitafen.privera.designsystem.components.NavRow
import com.mitafen.privera.feature.sync.presentation.SyncText
import com.mitafen.privera.navigation.SyncRoute
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import com.mitafen.privera.icons.favoriteFilledIcon

/** Опции темы по порядку UI: null = следовать системе. Order matters: theme clicks look entries up by position. */
private val THEMES: List<Pair<Boolean?, String>> = listOf(
    null to "Системная",
    false to "Светлая",
    true to "Тёмная",
)

/**
 * Settings screen: one scrolling column of cards.
 */
@Composable
fun SettingsScreen(store: SettingsStore, navController: NavController) {
    // The State holder itself, not its value, is passed down, so each card reads state.value where
    // it draws. Collection pauses while the lifecycle is below STARTED.
    val state = store.state.collectAsStateWithLifecycle()
    val spacing = PriveraTheme.spacing
    // Состояние разрешения читаем здесь, снаружи отступов Scaffold.
    val permission = rememberNotificationPermission()

    // The Unit key means Load is dispatched once per entry into composition, not on every
    // recomposition. It is dispatched again if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { store.dispatch(SettingsContract.Intent.Load) }

    // The Scaffold's inner padding is passed into SettingsContent so the content can be laid out
    // below the top bar.
    Scaffold(
        topBar = { SettingsTopBar(onBack = { navController.navigateUp() }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        SettingsContent(spacing, navController, state, store, permission, padding)
    }
}

@Composable
private fun SettingsTopBar(onBack: () -> Unit) {
    // The back button only calls onBack, which here is navController.navigateUp.
    NotebookHeader(title = "Настройки", navigation = { BackButton { onBack() } })
}

// The SupportCard composable lays out the support message, its plate, a label
// and the action button with a muted note.
// Helpers used by SupportCard and declared elsewhere in this file: SupportCardContent,
// SupportCardOutlinedLabel and SupportCardFilledLabel.

@Composable
internal fun SupportCard(supported: Boolean, note: String, onOpen: () -> Unit) {
    val spacing = PriveraTheme.spacing
    val colors = PriveraTheme.colors
    val primary = MaterialTheme.colorScheme.primary
    // The background is drawn with the rounded shape, and the clip after it crops anything that
    // overflows, such as the oversized mark pushed past the top-right corner.
    Box(
        Modifier.fillMaxWidth().background(colors.math.container, RoundedCornerShape(22.dp)).clip(RoundedCornerShape(22.dp)),
    ) {
        // A decorative mark with no content description, 132dp wide, moved 26dp right and 26dp up
        // from the top-right corner and tinted at 10% of primary, so part of it is clipped away.
        Icon(
            priveraMark,
            null,
            Modifier.align(Alignment.TopEnd).offset(26.dp, (-26).dp).size(132.dp),
            tint = primary.copy(alpha = 0.10f),
        )
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The plate takes supported as its done flag, so it changes along with the texts
                // below.
                SupportPlate(done = supported, size = 48.dp, corner = 14.dp)
                // The 40dp end padding reserves the right edge, where the decorative mark sits, so
                // the two title lines stay clear of it.
                Column(
                    Modifier.padding(end = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(spacing.xs),
                ) {
                    SectionLabel(
                        if (supported) "Вы поддержали Скрижаль" else "Скрижаль бесплатна",
                        color = primary,
                    )
                    Text(
                        if (supported) "Спасибо, что помогаете"
                        else "Поддержать Скрижаль",
                        style = supportTitleStyle(),
                    )
                }
            }
            // The body text is picked by supported: thanks once supported, otherwise the
            // explanation that support unlocks nothing.
            Text(
                if (supported) {
                    "Ваша благодарность помогает Скрижали расти: новые статьи, тренажёры и инструменты для всех."
                } else {
                    "Статьи, тренажёры и инструменты открыты всем, ученику платить не нужно. Поддержка ничего не открывает — это благодарность от тех, у кого есть возможность."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Same label for both states; only the treatment differs: outlined
                // primary once already supported, filled primary otherwise.
                val label: @Composable () -> Unit = { SupportCardContent(supported, spacing) }
                // One modifier serves both buttons, so the outlined and filled variants fill the
                // full width at 48dp high and the card keeps the same height when supported
                // changes.
                val modifier = Modifier.fillMaxWidth().height(48.dp)
                if (supported) {
                    OutlinedButton(
                        onClick = onOpen,
                        modifier = modifier,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = primary,
                        ),
                        border = BorderStroke(1.5.dp, primary),
                    ) { SupportCardOutlinedLabel(label) }
                } else {
                    Button(
                        onClick = onOpen,
                        modifier = modifier,
                    ) { SupportCardFilledLabel(label) }
                }
                // The caller's note sits under whichever button is shown, centred and in the muted
                // colour.
                Text(
                    note,
                    Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.muted,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Reads remindersOn, reminderMinute and notificationsDenied from the state snapshot it gets and
 * reports every change through onIntent. The dialog's open flag is the only thing it keeps itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderRow(
    state: SettingsContract.State,
    permission: NotificationPermission,
    onIntent: (SettingsContract.Intent) -> Unit,
) {
    val spacing = PriveraTheme.spacing
    // The dialog's open flag is kept in this composition rather than in the store. It is handed to
    // the confirm and cancel buttons as a MutableState so either one can close the dialog.
    val pickingTime = remember { mutableStateOf(false) }

    // Переключатель напоминаний, выбор времени и предупреждение о запрете уведомлений.
    Column(
        modifier = Modifier
            .padding(
                start = 18.dp,
                top = 14.dp,
                end = spacing.l,
                bottom = 14.dp,
            ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.m),
        ) {
            // weight(1f) gives the label all the width the switch does not use, which pins the
            // switch to the end of the row.
            Text(
                text = "Напоминать о повторении",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Permission is asked only when switching on; a refusal turns the setting off again.
            Switch(
                checked = state.remindersOn,
                onCheckedChange = { on -> reminderToggled(permission, onIntent, on) },
            )
        }
        // The daily-time line appears only while reminders are on, so the picker can only be
        // opened from that state.
        if (state.remindersOn) {
            // The whole row is the click target, at least spacing.touch high and announced as a
            // button, and clicking it only raises pickingTime.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.s),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = spacing.touch)
                    .clickable(onClickLabel = "Выбрать время", role = Role.Button, onClick = {
                        pickingTime.value = true
                    }),
            ) {
                Icon(
                    getScheduleIcon(),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                // reminderMinute counts minutes from midnight; the dialog below splits it into
                // hours and minutes the same way.
                Text(
                    "Каждый день в ${reminderTimeLabel(state.reminderMinute)} — если есть что повторить или ждёт план подготовки",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // The denial warning depends only on notificationsDenied, not on remindersOn. Its button
        // hands off to the permission object to open the system settings.
        if (state.notificationsDenied) {
            Text(
                "Уведомления запрещены в настройках телефона",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = spacing.xs),
            )
            TextButton(
                onClick = permission::openSystemSettings,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text("Открыть настройки") }
        }
    }
    // The dialog is placed outside the Column and composed only while pickingTime is true.
    if (pickingTime.value) {
        // The picker starts from the stored value, e.g. 1170 gives hour 19 and minute 30. Because
        // it sits inside the if, closing the dialog drops this state, and the next opening reads
        // reminderMinute again.
        val picker = rememberTimePickerState(
            initialHour = state.reminderMinute / 60,
            initialMinute = state.reminderMinute % 60,
            is24Hour = true,
        )
        // Dismissing by tapping outside closes the dialog the same way Cancel does, without
        // sending a time.
        AlertDialog(
            onDismissRequest = { pickingTime.value = false },
            confirmButton = { ReminderPickerConfirm(onIntent, picker, pickingTime) },
            dismissButton = { ReminderPickerCancel(pickingTime) },
            text = { ReminderTimePicker(picker) },
        )
    }
}

/**
 * The height limit for compactHeight. Below it the dialog uses text input instead of the clock
 * dial.
 */
private val COMPACT_HEIGHT = 700.dp

/** Whether the window's container height is below [COMPACT_HEIGHT]. */
@Composable
private fun compactHeight(): Boolean {
    val density = LocalDensity.current
    // containerSize is in pixels and is turned into dp through the current density, e.g. 1600px at
    // density 2.5 gives 640dp, which counts as compact.
    val heightDp = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    return heightDp < COMPACT_HEIGHT
}

/** A number in the numeral style over its caption word. */
@Composable
private fun Count(number: String, word: String, modifier: Modifier) {
    // Stacks the number above its word with a 2dp gap. The caller's modifier carries the weight
    // that splits the row.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(number, style = PriveraTheme.text.numeral)
        Text(word, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A small inset note on the well colour, with an optional title and text. */
@Composable
private fun Note(title: String?, text: String?) {
    // Either part may be null and is then left out. With both null, only the padded empty well
    // remains.
    Column(
        Modifier
            .fillMaxWidth()
            .background(PriveraTheme.colors.well, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = PriveraTheme.spacing.m),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        if (title != null) Text(title, style = MaterialTheme.typography.titleSmall)
        if (text != null) {
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Builds the content card: subject and article counts, a note on freshness and update status, and
 * a button that dispatches CheckUpdates.
 */
@Composable
internal fun ColumnScope.CardContent(
    spacing: PriveraSpacing,
    store: SettingsStore,
    state: State<SettingsContract.State>,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(spacing.l),
    ) {
        SectionLabel("Содержимое")

        // The let block ends in Note, which returns Unit, so its result is never null and the
        // elvis branch runs only when summary itself is null.
        state.value.summary?.let { summary ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each count is formatted by ContentSummaryText together with a word chosen for
                // that number. The two weight(1f) columns split the row evenly.
                Count(ContentSummaryText.grouped(summary.subjects), ContentSummaryText.subjectsWord(summary.subjects), Modifier.weight(1f))
                Count(ContentSummaryText.grouped(summary.articles), ContentSummaryText.articlesWord(summary.articles), Modifier.weight(1f))
            }
            // "Today" is read from the clock on every recomposition, and the download and
            // last-check times are turned into local dates before freshness compares them.
            val today = ContentSummaryText.localDate(nowMillis())
            // If updateMessage is null, the note shows only the freshness text with no title.
            Note(
                title = state.value.updateMessage,
                text = ContentSummaryText.freshness(
                    lastDownloaded = summary.lastDownloadedAt?.let(ContentSummaryText::localDate),
                    lastCheck = state.value.lastCheckAt?.let(ContentSummaryText::localDate),
                    today = today,
                ),
            )
        } ?: state.value.updateMessage?.let { Note(title = it, text = null) } // without a summary only the update message is shown

        // The button is disabled while checking is true, so CheckUpdates cannot be dispatched
        // again until the store clears the flag; the label shows the same flag.
        FilledTonalButton(
            onClick = { store.dispatch(SettingsContract.Intent.CheckUpdates) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !state.value.checking,
            colors = ButtonDefaults.filledTonalButtonColors(contentColor = MaterialTheme.colorScheme.primary),
        ) {
            UpdateButtonLabel(state)
        }
    }
}

/**
 * Turns the switch's Boolean into a SetAutoUpdate intent. It is remembered with store as the key,
 * so the Switch keeps the same lambda across recompositions.
 */
private fun autoUpdateOnChange(store: SettingsStore): (Boolean) -> Unit = { store.dispatch(SettingsContract.Intent.SetAutoUpdate(it)) }

/**
 * Maps a tab index back to THEMES by position: index 0 sends null (follow the system), 1 sends
 * false and 2 sends true. The indices come from the same list order used for the tab labels.
 */
private fun themeOnClick(store: SettingsStore): (Int) -> Unit = { store.dispatch(SettingsContract.Intent.SetDarkTheme(THEMES[it].first)) }

@Composable
internal fun ColumnScope.SettingsCardContent(
    spacing: PriveraSpacing,
    permission: NotificationPermission,
    uiState: State<SettingsContract.State>,
    store: SettingsStore,
) {
    // Auto-update switch.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 14.dp, end = spacing.l, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Обновлять автоматически",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        // The read of uiState.value happens here, so an autoUpdate change recomposes this card.
        val autoUpdateState = uiState.value.autoUpdate
        Switch(
            checked = autoUpdateState,
            onCheckedChange = remember(store) { autoUpdateOnChange(store) },
        )
    }

    // Dividers separate the groups. The reminder group adds its own divider only when it is shown.
    GroupDivider()

    // Theme segmented tabs.
    Column(
        modifier = Modifier.padding(start = 18.dp, top = 14.dp, end = spacing.l, bottom = spacing.l),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Тема", style = MaterialTheme.typography.bodyLarge)
        // THEMES covers both flag values and null (system), so the index is never -1.
        SegmentedTabs(
            options = THEMES.map { it.second },
            selectedIndex = THEMES.indexOfFirst { it.first == uiState.value.darkTheme },
            onSelected = remember(store) { themeOnClick(store) },
        )
    }

    // Reminder row, only where notification permission is supported.
    if (permission.supported) {
        // The divider is inside the same check as the row, so no trailing divider is left when
        // reminders are unsupported.
        GroupDivider()
        // ReminderRow gets a plain snapshot of the state, so this card recomposes whenever the
        // state changes. The dispatch reference is remembered by store so the row keeps a stable
        // callback.
        ReminderRow(state = uiState.value, permission = permission, onIntent = remember(store) { store::dispatch })
    }
}

@Composable
internal fun ColumnScope.SyncRow(
    navController: NavController,
    state: State<SettingsContract.State>,
) {
    // Opens the sync screen inside the app. The subtitle comes from SyncText using the sync flag
    // and the last sync time.
    NavRow(
        title = "Синхронизация",
        onClick = { navController.navigate(SyncRoute()) },
        subtitle = SyncText.brief(state.value.syncOn, state.value.syncedAt),
        leading = { SyncGlyph() },
    )
}

/** The sync row's badge. */
@Composable
private fun SyncGlyph() {
    IconBadge(Icons.Default.Sync, PriveraTheme.colors.math)
}

/** Marks a row that opens outside the app. */
@Composable
private fun ExternalMark() {
    // A decorative arrow with no content description, in the muted colour. The row's title carries
    // the meaning.
    Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(18.dp), tint = PriveraTheme.colors.muted)
}

/** The update button's label, which says when a check is running. */
@Composable
private fun UpdateButtonLabel(state: State<SettingsContract.State>) {
    Text(if (state.value.checking) "Проверяем…" else "Проверить обновления")
}

/* ───────────── Заголовок раздела ───────────── */

/** Отмечает элемент как заголовок для средств доступности. */
internal fun Modifier.sectionHeading(): Modifier = semantics { heading() }

/* ───────────── Иконка проекта ───────────── */

@Composable
private fun ProjectGlyph(link: ProjectLink) {
    // A project with no subject gets an empty key passed to the subject colour lookup instead of
    // null.
    GlyphBadge(
        glyph = link.project.glyph,
        color = PriveraTheme.colors.subject(link.project.subject ?: ""),
    )
}

/* ───────────── Строки-связи с проектами ───────────── */

@Composable
internal fun ColumnScope.ProjectLinks(
    state: State<SettingsContract.State>,
    uriHandler: UriHandler,
) {
    // A divider is drawn before every row except the first, so dividers appear only between rows.
    // An empty project list draws nothing.
    state.value.projects.forEachIndexed { i, link ->
        if (i > 0) GroupDivider()
        NavRow(
            title = link.project.title,
            onClick = { uriHandler.openSafely(link.url) },
            subtitle = link.project.text,
            leading = { ProjectGlyph(link) },
            trailing = { ExternalMark() },
        )
    }
}

@Composable
private fun SupportCardContent(
    supported: Boolean,
    spacing: PriveraSpacing,
) {
    // The heart icon is decorative. The text beside it changes to "support again" once supported,
    // and it is separated from the icon by spacing.s.
    Icon(favoriteFilledIcon, null, modifier = Modifier.size(18.dp))
    Text(
        if (supported) "Поддержать ещё раз" else "Поддержать",
        modifier = Modifier.padding(start = spacing.s),
    )
}

/**
 * Both wrappers only invoke label. They exist so the shared label is called from inside each
 * button's RowScope content, and the suppression covers the unused receiver.
 */
@Suppress("UnusedReceiverParameter")
@Composable
private fun RowScope.SupportCardOutlinedLabel(label: @Composable () -> Unit) = label()

/**
 * Same as the outlined wrapper, used for the filled button.
 */
@Suppress("UnusedReceiverParameter")
@Composable
private fun RowScope.SupportCardFilledLabel(label: @Composable () -> Unit) = label()

/**
 * Turning reminders on asks for the notification permission first: a grant enables them, a refusal
 * sends [SettingsContract.Intent.NotificationsDenied] instead. Turning them off just disables them.
 */
private fun reminderToggled(
    permission: NotificationPermission,
    onIntent: (SettingsContract.Intent) -> Unit,
    on: Boolean,
) = if (on) permission.request { granted ->
    onIntent(
        if (granted) SettingsContract.Intent.SetReminders(true)
        else SettingsContract.Intent.NotificationsDenied,
    )
} else onIntent(SettingsContract.Intent.SetReminders(false))

/**
 * Saves the picked time and closes the dialog. It is the only path that sends SetReminderTime.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderPickerConfirm(
    onIntent: (SettingsContract.Intent) -> Unit,
    picker: TimePickerState,
    pickingTime: MutableState<Boolean>,
) {
    TextButton(
        {
            // Turns the picker back into minutes from midnight, e.g. 19:30 gives 19 * 60 + 30 =
            // 1170, which matches how the dialog's initial values were split.
            onIntent(SettingsContract.Intent.SetReminderTime(picker.hour * 60 + picker.minute))
            // The flag is cleared after dispatching, which removes the dialog and its picker
            // state.
            pickingTime.value = false
        },
        content = {
            Text("OK")
        },
    )
}

@Composable
private fun ReminderPickerCancel(pickingTime: MutableState<Boolean>) {
    TextButton(
        {
            // Cancel only closes the dialog. Nothing is dispatched, so reminderMinute stays as it
            // was.
            pickingTime.value = false
        },
        content = {
            Text("Отмена")
        },
    )
}

// Compact heights pick a time by typing digits instead of dialing a clock.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderTimePicker(picker: TimePickerState) {
    // The height check is made again on every composition. Both variants use the same
    // TimePickerState, so a resize that switches between them keeps the chosen time.
    if (compactHeight()) TimeInput(picker) else TimePicker(picker)
}
