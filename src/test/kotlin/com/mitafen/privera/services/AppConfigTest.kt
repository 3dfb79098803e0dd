/*
 * Checks that `AppConfigSource` loads the config from the stub server and falls back to the
 * bundled resource when the server cannot be reached, and that `AppConfigParser` keeps only the
 * entries that pass its checks. `source` builds a source for a given URL on an unconfined scope,
 * so `refresh` runs its work inside the calling coroutine. The parser test assembles JSON in which
 * each project breaks one rule, and also checks the parser's answer for an unknown schema, text
 * that is not JSON, and an empty schema-1 config.
 */
package com.mitafen.privera.services

import com.mitafen.privera.core.appconfig.AppConfigParser
import com.mitafen.privera.core.appconfig.AppConfigSource
import com.mitafen.privera.core.appconfig.AppPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import privera.app.generated.resources.Res
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppConfigTest {
    /**
     * The `bundled` lambda reads the packaged config resource and is the fallback used when
     * fetching fails.
     */
    private fun source(url: String) = AppConfigSource(
        httpClient = httpClient,
        settings = testSettings(),
        bundled = { Res.readBytes("files/app-config.json").decodeToString() },
        url = url,
        scope = CoroutineScope(Dispatchers.Unconfined),
    )

    @Test
    fun fetchesTheServersConfigAndFallsBackToTheBundledOne() = runBlocking {
        val remote = source("${StubServer.url}/app/config.json")
        remote.refresh()
        assertEquals(listOf("atlas", "orbita"), remote.config.value.projects.map { it.id })
        assertEquals("https://studio.example/labs/", remote.config.value.labsBase)

        // This address is expected to refuse the connection, so the values asserted below come
        // from the bundled config.
        val offline = source("http://127.0.0.1:9/app/config.json")
        offline.refresh()
        assertEquals(listOf("math-book", "chem-lab", "words"), offline.config.value.projects.map { it.id })
        assertEquals("errors@studio.example", offline.config.value.reportEmail)
        assertTrue(offline.config.value.supportEnabled)
    }

    @Test
    fun parserKeepsOnlyCheckedEntries() {
        // Builds one project entry as JSON; by default it is for desktop and its title is plain
        // text.
        fun project(id: String, url: String, platforms: String = "\"desktop\"", title: String = "Проект") =
            """{"id":"$id","platforms":[$platforms],"glyph":"П","title":"$title","text":"","url":"$url"}"""
        // Only "good" breaks no rule; the others have a plain-http URL, another host, an explicit
        // port, only a phone platform, an uppercase id, or a symbol in the title.
        val items = listOf(
            project("good", "https://first-site.example/a"),
            project("plain-http", "http://first-site.example/a"),
            project("foreign", "https://evil.example/"),
            project("port", "https://first-site.example:8443/"),
            project("phone-only", "https://first-site.example/", "\"android\""),
            project("Upper", "https://first-site.example/"),
            project("emoji", "https://first-site.example/", title = "Проект ☺"),
        ).joinToString(",")
        val text = """{"schema":1,"projects":{"enabled":true,"items":[$items]},
            "labs":{"enabled":true,"base":"https://studio.example/labs"},
            "report":{"enabled":true,"email":"me@gmail.com"},"support":{"enabled":true}}"""
        val config = AppConfigParser.parse(text, AppPlatform.Desktop)!!
        assertEquals(listOf("good"), config.projects.map { it.id })
        // The labs and report entries of this text are refused, so both fields are null, while
        // support stays enabled.
        assertNull(config.labsBase)
        assertNull(config.reportEmail)
        assertTrue(config.supportEnabled)

        // An unknown schema and text that is not JSON both give null instead of a partial config.
        assertNull(AppConfigParser.parse("""{"schema":2}""", AppPlatform.Desktop))
        assertNull(AppConfigParser.parse("not json", AppPlatform.Desktop))
        // A schema-1 config with no sections parses, with support turned off.
        assertFalse(AppConfigParser.parse("""{"schema":1}""", AppPlatform.Desktop)!!.supportEnabled)
    }
}
