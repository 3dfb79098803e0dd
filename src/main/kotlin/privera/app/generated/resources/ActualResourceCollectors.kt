/*
 * Builds name-keyed maps of resources by filling an empty LinkedHashMap through the drawable and
 * font collector functions. Each map is exposed as an extension property on Res. The string,
 * string-array and plural maps get no collector call here, so they stay empty. Each map is built
 * once, on first read, and the same instance is returned afterwards.
 */
package privera.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesLazy = lazy {
    // LinkedHashMap keeps entries in the order the collector puts them.
    val map = LinkedHashMap<String, DrawableResource>()
    _collectJvmMainDrawable0Resources(map)
    map
}

/**
 * No collector is called, so this map has no entries.
 */
private val allStringResourcesLazy = lazy {
    val map = LinkedHashMap<String, StringResource>()
    map
}

private val allStringArrayResourcesLazy = lazy {
    val map = LinkedHashMap<String, StringArrayResource>()
    map
}

private val allPluralStringResourcesLazy = lazy {
    val map = LinkedHashMap<String, PluralStringResource>()
    map
}

private val allFontResourcesLazy = lazy {
    val map = LinkedHashMap<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}

/**
 * Delegating to the shared Lazy means the collector runs only on the first read of this property.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy

internal val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesLazy

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesLazy

internal val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy
