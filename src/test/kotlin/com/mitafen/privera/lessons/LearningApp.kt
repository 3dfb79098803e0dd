package com.mitafen.privera.lessons

import com.mitafen.privera.core.content.BundledContentInstaller
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.di.appModules
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import java.io.File
import java.nio.file.Files

/**
 * The app as a new user starts it: an empty home folder, the app's Koin modules and the bundled
 * content installed.
 */
object LearningApp {
    val koin: Koin by lazy {
        val home = Files.createTempDirectory("privera-learning").toFile()
        System.setProperty("user.home", home.path)
        System.setProperty("java.util.prefs.userRoot", File(home, "prefs").path)
        val koin = koinApplication { modules(appModules()) }.koin
        runBlocking { koin.get<BundledContentInstaller>().installIfNeeded() }
        koin
    }
}

/** Dispatches [intent] and waits for the first state that passes [done]. */
suspend fun <S : Any, I : Any> Store<S, I, *>.after(intent: I, done: (S) -> Boolean): S {
    dispatch(intent)
    return withTimeout(30_000) { state.first(done) }
}
