package com.mitafen.privera.core.fractions

import com.mitafen.privera.core.circuit.exactText
import com.mitafen.privera.core.circuit.tableText
import com.mitafen.privera.core.quadratic.Fraction

/**
 * Решатель задач на проценты: каждый вид задачи разбирается по шагам —
 * подпись шага и строка выкладки с дробями.
 */
object PercentSolver {

    /** Наибольшая длина вводимого числа. */
    const val MAX_LENGTH: Int = 11

    // ───────────────────────────── разбор чисел ─────────────────────────────

    /**
     * Число можно ввести с запятой («12,5») или точкой; пробелы убираются.
     * До 7 цифр в целой части и до 3 после запятой.
     */
    private fun number(text: String, what: String): Fraction {
        // Inner spaces are dropped too, so "1 000" reads as 1000.
        val cleaned = text.trim().replace(',', '.').replace(" ", "")
        if (cleaned.isEmpty()) {
            throw FracError("Впишите: ${what.lowercase()}")
        }
        // The pattern has no sign, so negative input is rejected here. At most 7 + 3 digits join
        // into one Long below, so that parse cannot overflow.
        val match = Regex("""(\d{1,7})(?:\.(\d{1,3}))?""").matchEntire(cleaned)
            ?: throw FracError("$what — число, например 250 или 12,5")

        // «12,5» = 125/10: цифры дробной части дописываем к целой, знаменатель — 10 в степени их числа.
        val frac = match.groupValues[2]
        var scale = 1L
        repeat(frac.length) {
            scale *= 10L
        }
        // For "0,050" this gives 0050/1000, that is 50/1000.
        return Fraction.of((match.groupValues[1] + frac).toLong(), scale)
    }

    /**
     * Without an exact form, the raw num/den is shown.
     */
    private fun text(f: Fraction): String = exactText(f) ?: "${f.num}/${f.den}"

    /**
     * Значение точной записью, если она есть, иначе — смешанной дробью.
     */
    private fun value(f: Fraction): List<Tok> {
        exactText(f)?.let { return listOf(t(it)) }
        return f.mixedToks()
    }

    // ───────────────────────────── сборка записи ─────────────────────────────

    /**
     * Итог выкладки: «= значение» с единицей; если точной записи нет —
     * смешанная дробь и её табличная запись.
     */
    private fun result(f: Fraction, unit: String = ""): List<Tok> =
        if (exactText(f) != null) {
            listOf(t(" = ${exactText(f)}$unit"))
        } else {
            (t(" = ") + f.mixedToks()) + t("$unit ${tableText(f)}$unit")
        }

    /**
     * Один шаг: добавляет подпись и строки выкладки, привязанные к ней по номеру.
     */
    private fun MutableList<FracLine>.addStep(
        captions: MutableList<String>,
        caption: String,
        vararg rows: List<Tok>,
    ) {
        captions.add(caption)
        // captions.size is read after the add, so rows carry the 1-based number of the caption
        // just added.
        rows.forEach { this.add(FracLine(it, captions.size)) }
    }

    // ───────────────────────────── сами виды задач ─────────────────────────────

    /**
     * Решает задачу вида [task] по двум введённым числам; ошибки ввода и переполнение
     * возвращаются как [FracResult.Problem].
     */
    fun solve(task: PercentTask, first: String, second: String): FracResult = try {
        val a = number(first, task.first)
        val b = number(second, task.second)

        val lines = mutableListOf<FracLine>()
        val captions = mutableListOf<String>()
        val hundred = Fraction.of(100)

        val answer: List<Tok> = when (task) {

            // b % от a = a · b / 100.
            PercentTask.OF -> {
                // 20 % of 250: 250 · 20 / 100 = 50.
                val r = a * b / hundred
                lines.addStep(captions, "Чтобы найти ${text(b)} % от числа, умножаем число на ${text(b)} и делим на 100",
                    (t("${text(b)} % от ${text(a)} = ") + Tok.Frac("${text(a)} · ${text(b)}", "100")) +
                        t(" = ") + Tok.Frac(text(a * b), "100") + result(r))
                value(r)
            }

            // Число по его части a и проценту b: a · 100 / b.
            PercentTask.WHOLE -> {
                // b is the divisor below, so zero is rejected here with its own message.
                if (b.isZero)
                    throw FracError("Процент должен быть больше нуля: нуль процентов — это нуль при любом числе")
                // A part of 30 at 15 %: 30 · 100 / 15 = 200.
                val r = a * hundred / b
                lines.addStep(captions, "Часть ${text(a)} — это ${text(b)} % числа. Число находим обратным действием: часть умножаем на 100 и делим на ${text(b)}",
                    (Tok.Frac("${text(a)} · 100", text(b)) + t(" = ")) +
                        Tok.Frac(text(a * hundred), text(b)) + result(r))
                value(r)
            }

            // Сколько процентов часть a составляет от целого b: a / b · 100 %.
            PercentTask.RATIO -> {
                if (b.isZero)
                    throw FracError("Целое должно быть больше нуля")
                // This is the same formula as WHOLE, but b is the whole here: 30 of 200 gives 15.
                val r = a * hundred / b
                lines.addStep(captions, "Делим часть на целое и умножаем на 100 — получаем, сколько процентов часть составляет от целого",
                    (Tok.Frac(text(a), text(b)) + t(" · 100 % = ")) +
                        Tok.Frac(text(a * hundred), text(b)) + t(" %") + result(r, " %"))
                value(r) + t(" %")
            }

            // Увеличение и уменьшение на b %: число умножается на (100 ± b) / 100.
            // Уменьшить больше чем на 100 % нельзя — результат стал бы отрицательным.
            PercentTask.UP, PercentTask.DOWN -> {
                val up = task == PercentTask.UP
                // Only decreases are limited. Exactly 100 % is allowed and gives 0.
                if (!up && b > hundred)
                    throw FracError("Уменьшить больше чем на 100 % нельзя: величина стала бы отрицательной")
                val percent = if (up) hundred + b else hundred - b
                // Decreasing 250 by 20 %: factor 80/100, result 200.
                val factor = percent / hundred
                val r = a * factor
                val sign = if (up) "+" else "−"
                val verb = if (up) "увеличения" else "уменьшения"
                lines.addStep(captions, "После $verb на ${text(b)} % величина составляет 100 $sign ${text(b)} = ${text(percent)} % прежней",
                    (t("${text(a)} · ") + Tok.Frac("100 $sign ${text(b)}", "100")) +
                        t(" = ${text(a)} · ") + value(factor) + result(r))
                value(r)
            }

            // Изменение в процентах: разность делим на старое значение и умножаем на 100.
            PercentTask.CHANGE -> {
                // a is the divisor below.
                if (a.isZero)
                    throw FracError("От нуля проценты не считают: «было» должно быть больше нуля")
                // Equal values count as growth with diff 0, which the answer reports as unchanged.
                // diff is never negative; the direction is given in words.
                val grew = b >= a
                val diff = if (grew) b - a else a - b
                // With было 80 and стало 100: diff 20, and 20 · 100 / 80 = 25.
                val r = diff * hundred / a

                val numAbove = if (grew) "${text(b)} − ${text(a)}" else "${text(a)} − ${text(b)}"
                lines.addStep(captions, "Разность нового и старого значений делим на старое — с ним сравниваем — и умножаем на 100",
                    (Tok.Frac(numAbove, text(a)) + t(" · 100 % = ")) +
                        Tok.Frac(text(diff), text(a)) + t(" · 100 %") + result(r, " %"))

                when {
                    r.isZero -> listOf(t("не изменилась"))
                    grew -> (t("увеличилась на ") + value(r)) + t(" %")
                    else -> (t("уменьшилась на ") + value(r)) + t(" %")
                }
            }
        }

        FracResult.Done(FracLayout(lines, captions, answer))
    } catch (e: FracError) {
        FracResult.Problem(e.message ?: "Не удалось посчитать")
    } catch (e: ArithmeticException) {
        // Any ArithmeticException from fraction arithmetic is reported as numbers too large.
        FracResult.Problem("Слишком большие числа")
    }
}
