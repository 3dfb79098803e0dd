package com.mitafen.privera.core.ionic

/** Ошибка ионной задачи с сообщением. */
class IonicProblem(message: String) : Exception(message)
