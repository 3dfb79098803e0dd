/*
 * Turns a review snapshot into compact JSON and back through private DTOs with short keys. encode
 * copies the domain values into a SnapshotDto stamped with the current version and writes every
 * date as text. decode parses that DTO, rejects other versions and rebuilds the domain types with
 * LocalDate.parse.
 */
package com.mitafen.privera.core.reminders

import com.mitafen.privera.core.quiz.ForecastDay
import com.mitafen.privera.core.quiz.SubjectCount
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * (De)serialisation of [ReviewSnapshot] to JSON with a versioned wire format.
 */
internal object ReviewSnapshotJson {

    /**
     * Written into each payload as v; decode returns null for any other value, so changing it
     * makes stored snapshots unreadable.
     */
    private const val VERSION = 1

    @Serializable
    private data class SubjectDto(val t: String, val n: Int)

    @Serializable
    private data class DayDto(
        val d: String,
        val n: Int,
        val s: List<SubjectDto>,
    )

    @Serializable
    private data class RemindDto(val on: Boolean, val minute: Int)

    @Serializable
    private data class PlanDto(
        val s: String,
        val t: String,
        val e: String,
        val d: String,
        // "" when the plan has no finish date
        val f: String,
    )

    @Serializable
    private data class SnapshotDto(
        val v: Int,
        val at: Long,
        val remind: RemindDto,
        val days: List<DayDto>,
        val plans: List<PlanDto>,
    )

    private val json = Json {
        /**
         * Extra keys in a payload are skipped instead of failing the decode.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Dates go out through toString, the ISO form that LocalDate.parse reads back; a null
     * finishedOn becomes an empty f.
     */
    fun encode(s: ReviewSnapshot): String = json.encodeToString(
        SnapshotDto.serializer(),
        SnapshotDto(
            VERSION,
            s.at,
            RemindDto(s.remind.on, s.remind.minute),
            s.days.map { d ->
                DayDto(d.date.toString(), d.total, d.bySubject.map { SubjectDto(it.title, it.count) })
            },
            s.plans.map { PlanDto(it.subject, it.title, it.exam, it.date.toString(), it.finishedOn?.toString().orEmpty()) },
        ),
    )

    /** null on a malformed payload or a wrong wire version. */
    fun decode(text: String): ReviewSnapshot? = try {
        // Bad JSON, a missing key or a wrong value type throws here and ends as null in the catch
        // below.
        val dto = json.decodeFromString(SnapshotDto.serializer(), text)
        if (dto.v != VERSION) {
            null
        } else {
            ReviewSnapshot(
                dto.at,
                ReminderSettings(dto.remind.on, dto.remind.minute),
                dto.days.map { d ->
                    ForecastDay(
                        LocalDate.parse(d.d),
                        d.n,
                        d.s.map { s -> SubjectCount(s.t, s.n) },
                    )
                },
                dto.plans.map { p ->
                    PlanBrief(p.s, p.t, p.e, LocalDate.parse(p.d), p.f.takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it) })
                },
            )
        }
    } catch (_: Exception) {
        // Also catches bad date text, so callers cannot tell a parse failure from any other
        // malformed payload.
        null
    }
}
