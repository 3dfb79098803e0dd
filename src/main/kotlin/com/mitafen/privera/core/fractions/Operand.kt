package com.mitafen.privera.core.fractions

/** Ввод одного числа: целая часть + [num]/[den]. */
data class Operand(val whole: String = "", val num: String = "", val den: String = "")
