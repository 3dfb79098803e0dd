package com.mitafen.privera.core.linsys

/** Ошибка разбора — её текст становится причиной на экране. */
internal class SystemError(message: String) : Exception(message)
