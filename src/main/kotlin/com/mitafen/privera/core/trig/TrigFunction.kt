/*
 * Names the four functions and the titles used in displayed formulas.
 */
package com.mitafen.privera.core.trig

enum class TrigFunction(val title: String) {
    SIN("sin"), COS("cos"), TG("tg"), CTG("ctg")
}
