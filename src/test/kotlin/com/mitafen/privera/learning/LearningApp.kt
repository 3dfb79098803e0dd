package com.mitafen.privera.learning

import com.mitafen.privera.core.content.BundledContentInstaller
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.di.appModules
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.nio.file.Files
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.parameter.parametersOf
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The app's Koin graph as the program starts it, over a database in a fresh home folder with the
 * bundled content installed; the settings live in a preferences node of their own.
 */
class LearningApp : AutoCloseable {
    private val home = Files.createTempDirectory("learning-home").toFile()
    private val prefs = Preferences.userRoot().node("privera-learning-${UUID.randomUUID()}")

    val koin: Koin

    /** Days the answer clock runs ahead, to bring scheduled reviews due. */
    @Volatile var daysAhead = 0

    init {
        System.setProperty("user.home", home.path)
        koin = koinApplication {
            modules(
                appModules() + module {
                    single<Settings> { PreferencesSettings(prefs) }
                    single { QuizDao(get(), clock = { System.currentTimeMillis() + daysAhead * 86_400_000L }) }
                },
            )
        }.koin
        runBlocking { koin.get<BundledContentInstaller>().installIfNeeded() }
    }

    /** A store as the screens get it, with the route's parameters. */
    inline fun <reified T : Any> store(vararg params: Any): T = koin.get { parametersOf(*params) }

    override fun close() {
        koin.close()
        // Stores may still be writing: their files go when the tests end.
        Runtime.getRuntime().addShutdownHook(Thread { prefs.removeNode(); home.deleteRecursively() })
    }
}

/** Waits for the store's state to satisfy [test]. */
fun <S : Any> Store<S, *, *>.await(test: (S) -> Boolean): S =
    runBlocking { withTimeout(10_000) { state.first(test) } }
