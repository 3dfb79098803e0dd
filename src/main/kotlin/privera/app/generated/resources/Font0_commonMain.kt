/*
 * Declares eleven font resources, each a FontResource with one unqualified TTF item under the
 * shared prefix. A collector inserts all eleven into a caller-supplied map. Each property is built
 * only when first read, but the collector reads every one of them. So when the font map is first
 * built, all eleven font objects are created together. Adding a font needs both a new property and
 * a matching put call; otherwise it never appears in allFontResources.
 */
package privera.app.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Same folder string that Res.readBytes and Res.getUri prepend, so each item path below is this
 * prefix plus "font/<name>.ttf".
 */
private const val MD: String = "composeResources/privera.app.generated.resources/"

@delegate:ResourceContentHash(-392537367)
internal val Res.font.golos_text_bold: FontResource by lazy {
  FontResource(
    "font:golos_text_bold",
    setOf(
      ResourceItem(setOf(), "${MD}font/golos_text_bold.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1646472489)
internal val Res.font.golos_text_extrabold: FontResource by lazy {
  FontResource(
    "font:golos_text_extrabold",
    setOf(
      ResourceItem(setOf(), "${MD}font/golos_text_extrabold.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1940811921)
internal val Res.font.golos_text_medium: FontResource by lazy {
  FontResource(
    "font:golos_text_medium",
    setOf(
      ResourceItem(setOf(), "${MD}font/golos_text_medium.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(646235497)
internal val Res.font.golos_text_regular: FontResource by lazy {
  FontResource(
    "font:golos_text_regular",
    setOf(
      ResourceItem(setOf(), "${MD}font/golos_text_regular.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(1321119989)
internal val Res.font.golos_text_semibold: FontResource by lazy {
  FontResource(
    "font:golos_text_semibold",
    setOf(
      ResourceItem(setOf(), "${MD}font/golos_text_semibold.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1528071939)
internal val Res.font.jetbrains_mono_medium: FontResource by lazy {
  FontResource(
    "font:jetbrains_mono_medium",
    setOf(
      ResourceItem(setOf(), "${MD}font/jetbrains_mono_medium.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-632639926)
internal val Res.font.jetbrains_mono_regular: FontResource by lazy {
  FontResource(
    "font:jetbrains_mono_regular",
    setOf(
      ResourceItem(setOf(), "${MD}font/jetbrains_mono_regular.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(1218640694)
internal val Res.font.jetbrains_mono_semibold: FontResource by lazy {
  FontResource(
    "font:jetbrains_mono_semibold",
    setOf(
      ResourceItem(setOf(), "${MD}font/jetbrains_mono_semibold.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1979911040)
internal val Res.font.logic_symbols: FontResource by lazy {
  FontResource(
    "font:logic_symbols",
    setOf(
      ResourceItem(setOf(), "${MD}font/logic_symbols.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-218175561)
internal val Res.font.stix_two_text_italic: FontResource by lazy {
  FontResource(
    "font:stix_two_text_italic",
    setOf(
      ResourceItem(setOf(), "${MD}font/stix_two_text_italic.ttf", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1502330212)
internal val Res.font.stix_two_text_regular: FontResource by lazy {
  FontResource(
    "font:stix_two_text_regular",
    setOf(
      ResourceItem(setOf(), "${MD}font/stix_two_text_regular.ttf", -1, -1),
    )
  )
}

/**
 * put replaces an existing entry, so a repeated key would keep the later font; all eleven keys
 * here differ.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Put order becomes the iteration order of allFontResources, because that map is a
  // LinkedHashMap.
  map.put("golos_text_bold", Res.font.golos_text_bold)
  map.put("golos_text_extrabold", Res.font.golos_text_extrabold)
  map.put("golos_text_medium", Res.font.golos_text_medium)
  map.put("golos_text_regular", Res.font.golos_text_regular)
  map.put("golos_text_semibold", Res.font.golos_text_semibold)
  map.put("jetbrains_mono_medium", Res.font.jetbrains_mono_medium)
  map.put("jetbrains_mono_regular", Res.font.jetbrains_mono_regular)
  map.put("jetbrains_mono_semibold", Res.font.jetbrains_mono_semibold)
  map.put("logic_symbols", Res.font.logic_symbols)
  map.put("stix_two_text_italic", Res.font.stix_two_text_italic)
  // Last entry, so it is the final key when the font map is iterated.
  map.put("stix_two_text_regular", Res.font.stix_two_text_regular)
}
