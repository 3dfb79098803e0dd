package com.mitafen.privera.core.credit

/** Что известно при равных платежах: срок или платёж. */
enum class EqualKnown(val title: String) {
    /**
     * The label is kept in title, separate from the constant name.
     */
    TERM("Известен срок"),
    PAYMENT("Известен платёж");
}
