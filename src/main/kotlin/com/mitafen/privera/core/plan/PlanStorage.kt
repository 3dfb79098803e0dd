/*
 * Persists exam plans as one JSON list under a single Settings key, with at most one plan per
 * subject and exam pair. Every save or remove reads the whole list through getAll, changes it and
 * writes it back, and an empty list deletes the key.
 */
package com.mitafen.privera.core.plan

import com.russhwolf.settings.Settings
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Хранилище планов подготовки на [Settings]. Держит список планов,
 * по одному на пару (предмет, экзамен).
 */
class PlanStorage(private val settings: Settings) {
    private val json = Json { ignoreUnknownKeys = true }

    fun getAll(): List<ExamPlan> {
        val raw = settings.getStringOrNull(KEY) ?: return emptyList()
        // A string that fails to decode gives an empty list, so a following save starts from that
        // empty list.
        val list = runCatching { json.decodeFromString(ListSerializer(ExamPlan.serializer()), raw) }
            .getOrDefault(emptyList())
        // Выкидываем планы, у которых не удаётся получить дату экзамена.
        return list.filter { runCatching { it.examDate }.isSuccess }
    }

    fun of(subject: String, exam: String): ExamPlan? =
        getAll().firstOrNull { it.subject == subject && it.exam == exam }

    fun save(plan: ExamPlan) {
        val all = getAll()
        val index = all.indexOfFirst { it.subject == plan.subject && it.exam == plan.exam }
        // An existing plan is replaced in place and keeps its position; a new plan is appended.
        val updated = if (index < 0) all + plan else all.toMutableList().also { it[index] = plan }
        write(updated)
    }

    fun remove(subject: String, exam: String) {
        write(getAll().filterNot { it.subject == subject && it.exam == exam })
    }

    private fun write(plans: List<ExamPlan>) {
        if (plans.isEmpty()) {
            settings.remove(KEY)
        } else {
            settings.putString(KEY, json.encodeToString(ListSerializer(ExamPlan.serializer()), plans))
        }
    }

    private companion object { const val KEY = "exam_plans" }
}
