package com.mitafen.privera.core.triangle

/** Назви сторін і кутів за індексом вершини. */
val SIDES = listOf("a", "b", "c")
/**
 * Indexed like SIDES, so vertex index 1 gives side "b" and angle "B". angleLine reads ANGLES[k],
 * so k must be 0, 1 or 2, and any other value throws IndexOutOfBoundsException. others(i) returns
 * the two remaining indices in ascending order, for example others(1) is 0 to 2.
 */
val ANGLES = listOf("A", "B", "C")

/** Індекси двох вершин, відмінних від [i]. */
fun others(i: Int): Pair<Int, Int> =
    (0..2).filter { it != i }.let { it[0] to it[1] }

/** Чи рядок — непорожнє число з цифр і десяткової коми. */
fun isNumber(s: String) = s.isNotEmpty() && s.all { it in "0123456789," }

/** Точне значення або наближене. */
fun value(v: TValue) = if (v.isExact) v.text() else approxText(v.approx)

/** Те саме, але точне значення — у вигляді відношення. */
fun ratioValue(v: TValue) = if (v.isExact) v.ratioText() else approxText(v.approx)

/** [ratioValue], узяте в дужки, якщо це не просте число. */
fun ratio(v: TValue) = ratioValue(v).let { if (isNumber(it)) it else "($it)" }

/** Значення як множник: у дужках, якщо містить пробіл або дріб. */
fun factor(v: TValue): String = value(v).let { if (it.contains(' ') || it.contains('/')) "($it)" else it }

/** « = точне» для точного значення, « ≈ наближене» — інакше. */
fun eq(v: TValue): String = if (v.isExact) " = ${v.text()}" else " ≈ ${approxText(v.approx)}"

/** [eq], але точне значення — у вигляді відношення. */
fun eqRatio(v: TValue): String = if (v.isExact) " = ${v.ratioText()}" else " ≈ ${approxText(v.approx)}"

/** Значення кута в градусах. */
fun degrees(a: TAngle): String = value(a.degrees) + "°"

/** Рядок кута: «=» лише для точного значення. */
fun angleLine(k: Int, a: TAngle): String =
    "${ANGLES[k]} ${if (a.degrees.isExact) "= " else ""}${a.text()}"
