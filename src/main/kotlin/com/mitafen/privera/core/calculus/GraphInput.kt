package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.graph.Asymptote
import com.mitafen.privera.core.graph.GraphFunction
import com.mitafen.privera.core.graph.GraphMark

/**
 * Данные для построения графика: функция, выколотые точки, опорные абсциссы, разрывы, полюса,
 * уровни, асимптоты, края и необязательная область определения.
 */
internal class GraphInput(
    val function: GraphFunction,
    val holes: List<GraphMark>,
    val anchors: List<Double>,
    val breaks: List<Double>,
    val poles: List<Double>,
    val levels: List<Double>,
    val asymptotes: List<Asymptote>,
    val edges: List<Double> = emptyList(),
    val domain: DomainSet? = null,
)
