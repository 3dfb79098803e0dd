package com.mitafen.privera.core.chem

/**
 * Две таблицы масс:
 *   SCHOOL — целые, с хлором 35,5 — для школы;
 *   EXACT  — из Elements.
 */
enum class MassTable { SCHOOL, EXACT }
