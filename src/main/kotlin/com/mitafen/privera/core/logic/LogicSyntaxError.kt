package com.mitafen.privera.core.logic

/** Плоский текстовый ввод не разобран; [message] короткий и на русском. */
class LogicSyntaxError(message: String) : Exception(message)
