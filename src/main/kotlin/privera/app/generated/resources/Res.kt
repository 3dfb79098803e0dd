/*
 * Nested empty objects serve as receivers for the resource extension properties. readBytes and
 * getUri turn a relative path into a full resource path by prepending the package folder.
 */
package privera.app.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  @OptIn(ExperimentalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/privera.app.generated.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/privera.app.generated.resources/" + path)
}
