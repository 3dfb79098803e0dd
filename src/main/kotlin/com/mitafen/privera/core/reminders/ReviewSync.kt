package com.mitafen.privera.core.reminders

import com.mitafen.privera.core.model.Subject
import com.mitafen.privera.core.plan.DailyPlan
import com.mitafen.privera.core.quiz.DueItem
import com.mitafen.privera.core.quiz.ReviewForecast
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.util.nowMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone

/**
 * Публикует снимок прогноза повторений в [ReviewPublisher]. Запросы на обновление
 * схлопываются дебаунсом, после чего собирается прогноз, краткие сведения о планах
 * и публикуется снимок.
 */
class ReviewSync(
    private val schedule: suspend () -> List<DueItem>,
    private val subjects: suspend () -> List<Subject>,
    private val plans: suspend () -> List<DailyPlan> = { emptyList() },
    private val settings: AppSettings,
    private val publisher: ReviewPublisher,
    private val clock: () -> Long = ::nowMillis,
    private val zone: () -> TimeZone = { TimeZone.currentSystemDefault() },
    debounceMs: Long = 2_000,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    // A conflated channel holds at most one pending signal, so trySend never suspends, and any
    // number of requests made before the worker reads collapse into one.
    private val requests = Channel<Unit>(Channel.CONFLATED)

    init {
        scope.launch {
            // A sync runs only after debounceMs (2000 by default) passes with no new request, so
            // requests arriving every second keep putting it off until they stop.
            requests.receiveAsFlow().debounce(debounceMs).collect {
                // Сбой сборки/чтения не должен останавливать воркер синхронизации.
                try {
                    syncNow()
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope ends the worker instead of being
                    // swallowed as an ordinary failure.
                    throw e
                } catch (_: Exception) {
                }
            }
        }
    }

    /** Поставить обновление в очередь; частые вызовы схлопываются. */
    fun request() {
        requests.trySend(Unit)
    }

    /** Публиковать немедленно. */
    suspend fun syncNow() {
        // Если не удалось прочитать расписание или предметы, публикация пропускается;
        // при сбое чтения планов публикуется снимок без планов.
        val due = try {
            schedule()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        val catalog = try {
            subjects()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        val daily = try {
            plans()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        // One clock reading serves both the forecast and the snapshot's at, so the snapshot's
        // days line up with its timestamp.
        val now = clock()
        val forecast = ReviewForecast.build(due, catalog, now, zone())
        // With duplicate slugs the last subject's title wins, and a plan whose subject is missing
        // here shows its slug as its title.
        val titles = catalog.associate { it.slug to it.title }
        val briefs =
            daily.map { d ->
                PlanBrief(
                    subject = d.plan.subject,
                    title = titles[d.plan.subject] ?: d.plan.subject,
                    exam = d.plan.exam,
                    date = d.plan.examDate,
                    finishedOn = if (d.nothingLeft) d.today else null,
                )
            }
        publisher.publish(ReviewSnapshot(
            at = now,
            remind = settings.reminders,
            days = forecast.days,
            plans = briefs,
        ))
    }
}
