/*
 * Declares the window icon as a lazily created drawable that points at one PNG under the resource
 * prefix. It also provides a collector that registers the icon by name for the drawable map.
 */
package privera.app.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * File-private, so it does not clash with the same-named prefix in the font file.
 */
private const val MD: String = "composeResources/privera.app.generated.resources/"

@delegate:ResourceContentHash(-184357338)
internal val Res.drawable.window_icon: DrawableResource by lazy {
  // The empty qualifier set means this single item applies in every environment.
  DrawableResource(
    "drawable:window_icon",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/window_icon.png", -1, -1),
    )
  )
}

/**
 * Keyed by the bare name, without the "drawable:" part that the resource id carries.
 */
@InternalResourceApi
internal fun _collectJvmMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("window_icon", Res.drawable.window_icon)
}
