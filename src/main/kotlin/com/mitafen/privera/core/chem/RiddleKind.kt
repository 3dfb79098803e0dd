package com.mitafen.privera.core.chem

import kotlinx.serialization.Serializable

/**
 * Режим загадки.
 */
@Serializable
enum class RiddleKind {
    /** Позиция в таблице. */
    POSITION,

    /** Распределение электронов по оболочкам. */
    SHELLS,

    /** Электронная конфигурация. */
    CONFIGURATION,

    /** Название элемента. */
    NAME,
}
