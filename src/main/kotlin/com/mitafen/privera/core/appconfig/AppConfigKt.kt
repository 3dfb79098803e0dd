@file:JvmName("AppConfigKt")

package com.mitafen.privera.core.appconfig

/**
 * Tags an outgoing URL with utm parameters for per-project attribution.
 *
 * [place] tells apart the spots in the app from which the same link can be opened.
 */
fun withUtm(url: String, campaign: String, platform: AppPlatform, place: String): String {
    // If the address carries a fragment, the tags have to go before the `#`, then the fragment is put back.
    val frag = url.substringAfter('#', "")
    val head = url.substringBefore('#')
    // Joins an existing query with '&', else starts one, e.g. "a?x=1#top" becomes
    // "a?x=1&utm_source=…#top".
    val sep = if ('?' in head) '&' else '?'
    val tagged = "$head${sep}utm_source=privera&utm_medium=${platform.key}&utm_campaign=$campaign&utm_content=$place"
    // A bare trailing '#' leaves an empty fragment, so the '#' is dropped.
    return if (frag.isEmpty()) tagged else "$tagged#$frag"
}
