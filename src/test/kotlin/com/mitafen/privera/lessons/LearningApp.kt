package com.mitafen.privera.lessons

import com.mitafen.privera.core.content.BundledContentInstaller
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.di.coreModule
import com.mitafen.privera.di.platformModule
import com.mitafen.privera.feature.article.presentation.ArticleStore
import com.mitafen.privera.feature.catalog.presentation.CatalogStore
import com.mitafen.privera.feature.catalog.presentation.SubjectStore
import com.mitafen.privera.feature.library.presentation.LibraryStore
import com.mitafen.privera.feature.search.presentation.SearchStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import java.io.File
import java.nio.file.Files

/**
 * The app as a new user starts it: an empty home folder, the app's Koin modules and the bundled
 * content installed. The stores are built as di/PresentationModule.kt builds them.
 */
object LearningApp {
    private val stores = module {
        factory { CatalogStore(get(), get(), get(), get()) }
        factory { params -> SubjectStore(get(), get(), params.get<SavedSlot>(), get()) }
        factory { params -> ArticleStore(get(), get(), get(), get(), params.get<String>()) }
        factory { SearchStore(get(), get(), get()) }
        factory { LibraryStore(get(), get()) }
    }

    val koin: Koin by lazy {
        val home = Files.createTempDirectory("privera-learning").toFile()
        System.setProperty("user.home", home.path)
        System.setProperty("java.util.prefs.userRoot", File(home, "prefs").path)
        val koin = koinApplication { modules(coreModule, platformModule, stores) }.koin
        runBlocking { koin.get<BundledContentInstaller>().installIfNeeded() }
        koin
    }
}

/** Dispatches [intent] and waits for the first state that passes [done]. */
suspend fun <S : Any, I : Any> Store<S, I, *>.after(intent: I, done: (S) -> Boolean): S {
    dispatch(intent)
    return withTimeout(30_000) { state.first(done) }
}
