package com.mitafen.privera.core.ionic

/**
 * The kind of thing one substance is, for a talk surface to say. [written] is how the substance
 * is written, [what] and [why] are short sentences a student reads, and [brief] is the short name
 * a row leads with; it defaults to [what].
 */
data class Kind(
    val written: Written,
    val what: String,
    val why: String,
    val brief: String = what,
)
