package com.mitafen.privera.services

import com.mitafen.privera.core.db.SharedDatabase
import com.mitafen.privera.core.settings.AppSettings
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.prefs.Preferences

/** The server of stubs/server, started once per test run on a free port over a copy of its data folder. */
object StubServer {
    val root: File = Files.createTempDirectory("stub-root").toFile().also { File("stubs/server/data").copyRecursively(it) }

    val url: String by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/StubServer.java", "--port", "0", "--root", root.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stub server did not start")
        line.substringAfter("listening on ")
    }
}

val httpClient = HttpClient(OkHttp)

private val prefs: Preferences = Preferences.userRoot().node("privera-test-${UUID.randomUUID()}").also { node ->
    Runtime.getRuntime().addShutdownHook(Thread { runCatching { node.removeNode() } })
}

/** Settings of their own for each caller, in a preferences node removed when the tests end. */
fun testSettings(vararg keys: Pair<String, String>): AppSettings {
    val node = prefs.node(UUID.randomUUID().toString())
    keys.forEach { (key, value) -> node.put(key, value) }
    return AppSettings(PreferencesSettings(node))
}

/** A database of its own in [home], as the app opens it with `user.home` pointed there. */
suspend fun databaseIn(home: File): SharedDatabase {
    val saved = System.getProperty("user.home")
    System.setProperty("user.home", home.path)
    try {
        return SharedDatabase().also { db -> db { } }
    } finally {
        System.setProperty("user.home", saved)
    }
}
