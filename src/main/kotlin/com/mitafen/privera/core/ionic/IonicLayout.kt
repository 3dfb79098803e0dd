package com.mitafen.privera.core.ionic

/**
 * Формы записи реакции — молекулярная, строчки веществ, полная,
 * с вычёркиванием, сокращённая — с номерами шагов, подписями, знаком
 * и заключением.
 *
 * [answer] — сокращённое уравнение, а если его нет — [net].
 */
data class IonicLayout(
    val molecular: IonEquation,
    val rows: List<SubstanceRow>,
    val rowsStep: Int,
    val full: IonEquation,
    val fullStep: Int,
    val struck: IonEquation,
    val struckStep: Int,
    val net: IonEquation?,
    val netStep: Int?,
    val reduced: IonEquation?,
    val reducedStep: Int?,
    val captions: List<String>,
    val sign: String?,
    val note: String?
) {
    /**
     * Prefers the reduced equation and falls back to net. It is null only when both are absent.
     */
    val answer: IonEquation?
        get() = reduced ?: net
}
