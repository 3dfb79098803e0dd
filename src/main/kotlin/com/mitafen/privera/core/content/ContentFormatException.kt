package com.mitafen.privera.core.content

/** Ошибка разбора пакета контента (битый или неверный формат). */
class ContentFormatException(message: String, cause: Throwable? = null) : Exception(message, cause)
