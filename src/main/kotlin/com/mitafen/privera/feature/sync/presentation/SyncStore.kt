/*
 * Runs the sync screen on a Store, turning intents into state changes and running server calls in
 * the store scope, while mirroring the background sync status into state. Most server work goes
 * through act, which sets busy, runs the block and then reports either the given success text or a
 * fixed network error. QR pairing launches a polling job kept in waiting. A key received by
 * polling, typed as a code or opened from a link ends in joined, and typing a code or closing the
 * panel cancels any running poll.
 */
package com.mitafen.privera.feature.sync.presentation

import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.sync.ProgressSync
import com.mitafen.privera.core.sync.SyncCipher
import com.mitafen.privera.core.sync.SyncKey
import com.mitafen.privera.core.sync.SyncLink
import com.mitafen.privera.core.sync.SyncStatus
import com.mitafen.privera.feature.sync.presentation.SyncContract.Intent
import com.mitafen.privera.feature.sync.presentation.SyncContract.Panel
import com.mitafen.privera.feature.sync.presentation.SyncContract.SideEffect
import com.mitafen.privera.feature.sync.presentation.SyncContract.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SyncStore(
    private val sync: ProgressSync,

    private val settings: AppSettings,

    private val pollMs: Long = 2_000,

    /** Показанный QR ждёт другое устройство десять минут, не больше. */
    private val waitMs: Long = 10 * 60 * 1_000,

) : Store<State, Intent, SideEffect>(State()) {
    /** Ссылка, с которой открыт экран, обрабатывается только один раз. */
    private var linkHandled = false

    /** Ожидание показанного QR; хранится, чтобы его можно было отменить. */
    private var waiting: Job? = null

    init {
        // Статус приходит из фона, экран про него не спрашивает.
        scope.launch {
            // Every status change also rereads syncedAt from settings. CopyDeleted clears any
            // message, while other statuses keep it.
            sync.status.collect { status ->
                update {
                    it.copy(
                        status = status,
                        syncedAt = settings.syncedAt,
                        message = if (status == SyncStatus.CopyDeleted) null else it.message,
                    )
                }
            }
        }
    }

    override fun dispatch(intent: Intent) {
        when (intent) {
            is Intent.Load -> load(intent.link)
            Intent.Enable -> act { sync.enable() }
            Intent.WaitForKey -> startWaiting()
            Intent.ShowKey -> showKey()
            is Intent.CodeChanged -> update { it.copy(code = intent.value, codeError = false) }
            Intent.SubmitCode -> submitCode()
            Intent.ConfirmIncoming -> confirmIncoming()
            Intent.ClosePanel -> closePanel()
            Intent.AskDisable -> update { it.copy(panel = Panel.ConfirmDisable) }
            is Intent.Disable -> act("Синхронизация на этом устройстве выключена.") {
                sync.disable(intent.deleteCopy)
                update { it.copy(panel = Panel.None) }
            }

            // Launched directly rather than through act, so busy and message stay untouched and
            // nothing here turns a failure into a message.
            Intent.SyncNow -> scope.launch { sync.syncNow() }
        }
    }

    private fun load(link: String) {
        update { it.copy(syncedAt = settings.syncedAt) }
        // syncedAt is refreshed on every Load. An empty link does not set linkHandled, so a later
        // non-empty link is still processed.
        if (linkHandled || link.isEmpty()) return
        linkHandled = true

        // A link that fails to parse still counts as handled and opens no panel.
        SyncLink.parse(link)?.let { parsed ->
            update { it.copy(panel = Panel.Incoming(parsed)) }
        }
    }

    /**
     * Показывает QR для второго устройства и опрашивает, пока не придёт ключ
     * или не истечёт время ожидания.
     */
    private fun startWaiting() {
        // A fresh secret is made for each wait; it goes into the QR URL and is also used to poll
        // for the key.
        val secret = SyncCipher.randomBytes(16)
        update {
            it.copy(
                panel = Panel.Waiting(SyncLink.Pair(secret).url()),
                code = "",
                codeError = false,
                message = null,
            )
        }

        // Cancelling the previous job keeps at most one poll loop per store.
        waiting?.cancel()
        waiting = scope.launch {
            var waited = 0L
            // With the defaults of 2000 ms and 600000 ms, this makes up to 300 polls, the first
            // one after 2 s.
            while (waited < waitMs) {
                delay(pollMs)
                waited += pollMs
                receive(secret)?.let {
                    // act starts its own coroutine, so the join does not run inside the job that
                    // is being cleared.
                    act { joined(it) }
                    return@launch
                }
            }
            update {
                it.copy(
                    panel = Panel.None,
                    message = "Время вышло. Начните подключение заново.",
                )
            }
        }
    }

    private suspend fun receive(secret: ByteArray): SyncKey? = try {
        sync.receiveKey(secret)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that cancel() on waiting actually stops the loop instead of
        // counting as a failed poll.
        throw e
    } catch (e: Exception) {
        // Ошибка опроса не прерывает ожидание: следующая попытка будет на новом круге.
        null
    }

    private suspend fun joined(key: SyncKey) {
        // This only drops the reference; the polling job has already returned or been cancelled by
        // the caller.
        waiting = null
        sync.join(key)
        update {
            it.copy(
                panel = Panel.None,
                code = "",
                message = if (sync.status.value == SyncStatus.Idle)
                    "Устройство подключено, прогресс объединён." else null,
            )
        }
    }

    private fun showKey() {
        // Without a key there is nothing to show, so the intent is ignored.
        val key = sync.key ?: return
        update { it.copy(panel = Panel.ShowKey(SyncLink.Key(key).url(), key.code)) }
    }

    private fun submitCode() {
        val key = SyncKey.parse(state.value.code)
        if (key == null) {
            // CodeChanged resets this flag on the next edit.
            update { it.copy(codeError = true) }
            return
        }

        // Ключ введён вручную — ожидание по QR больше не нужно.
        waiting?.cancel()
        act { joined(key) }
    }

    private fun confirmIncoming() {
        // Confirmation only acts while the Incoming panel is open.
        val incoming = state.value.panel as? Panel.Incoming ?: return

        when (val link = incoming.link) {
            is SyncLink.Key -> act { joined(link.key) }

            is SyncLink.Pair -> act("Ключ передан. Второе устройство подключится через пару секунд.") {
                sync.sendKey(link)
                update { it.copy(panel = Panel.None) }
            }
        }
    }

    private fun closePanel() {
        // Закрыл QR — ключ до этого устройства больше не дойдёт; ожидание
        // не должно висеть и дальше.
        waiting?.cancel()
        waiting = null
        update { it.copy(panel = Panel.None) }
    }

    private fun act(done: String? = null, block: suspend () -> Unit) {
        scope.launch {
            update { it.copy(busy = true, message = null) }
            val message = try {
                block()
                done
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Не удалось связаться с сервером. Проверьте интернет и попробуйте ещё раз."
            }
            // With a null done, any message set inside the block survives.
            update { it.copy(busy = false, message = message ?: it.message) }
        }
    }
}
