package com.mitafen.privera.feature.periodic.presentation

import kotlinx.serialization.Serializable

/**
 * Tint mode of the table. [NORMAL]/[KIND]/[BLOCK] have no scale, [ELECTRONEGATIVITY]/[RADIUS]
 * shade the cells by a numeric value, see [HighlightScale].
 */
@Serializable
enum class Highlight(
    val label: String,
    /** Trend of the value across the table: null = no scale. */
    val trend: String? = null,
    val unit: String? = null,
    val exceptions: String? = null,
    val title: String? = null,
) {
    /** No tint. */
    NORMAL("Обычная"),

    /** Tint by element kind. */
    KIND("Металлы"),

    /** Tint by s / p / d / f block. */
    BLOCK("Блоки"),

    /** Gradient by Pauling electronegativity. */
    ELECTRONEGATIVITY(
        "ЭО",
        trend = "В периоде слева направо растёт, в главной подгруппе сверху вниз убывает",
        exceptions = "Исключения: Ga > Al, Ge > Si, Bi > Po, Ra > Ba, K = Rb",
        title = "Электроотрицательность по Полингу",
    ),

    /** Gradient by calculated atomic radius, in pm. */
    RADIUS(
        "Радиус",
        trend = "В периоде слева направо уменьшается, в главной подгруппе сверху вниз растёт",
        unit = "пм",
        exceptions = "Исключение: In = Tl",
        title = "Расчётный радиус атома, пм",
    ) ;

    /**
     * A mode counts as scaled exactly when it has a trend. HighlightScale builds ranges only for
     * scaled modes, so a gradient mode added without a trend gets no range.
     */
    val scaled get() = trend != null
}
