/*
 * Starts the full Koin module set, as the app does, and resolves every store of the presentation
 * module with the parameters its route would pass. This checks that each registered store can be
 * built and that the container returns an instance of exactly the declared type. `user.home` is
 * pointed at a new temporary directory before start-up, and `stopKoin` runs after each test so the
 * global container does not leak into other tests.
 */
package com.mitafen.privera.navigation

import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.feature.quiz.presentation.QuizSource
import com.mitafen.privera.di.appModules
import com.mitafen.privera.di.presentationModule
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class AppModulesTest {

    @AfterTest
    fun stop() = stopKoin()

    @Test
    fun everyRouteStoreResolves() {
        // Each run starts from an empty home directory, so nothing earlier runs left behind is
        // read at start-up.
        System.setProperty("user.home", Files.createTempDirectory("privera-home").toString())
        val koin = startKoin { modules(appModules()) }.koin
        val slot = SavedSlot.InMemory()
        // Every store that the routes ask for is registered in the presentation module.
        val stores = presentationModule.mappings.values.map { it.beanDefinition.primaryType }
        val resolved = stores.map { type ->
            val params = when (type.simpleName) {
                "SubjectStore", "PeriodicStore", "PeriodicQuizStore" -> parametersOf(slot)
                "ArticleStore" -> parametersOf("math.arithmetic.fraction")
                "CardsStore" -> parametersOf("stress")
                "QuizStore" -> parametersOf(QuizSource.OfArticle("math.arithmetic.fraction"), slot)
                "VariantStore", "VariantHistoryStore", "PlanStore" -> parametersOf("math", "ОГЭ")
                else -> parametersOf()
            }
            // Resolves each type by its class and keeps the runtime class of the instance, so a
            // binding that returns another class shows up in the comparison.
            koin.get<Any>(type, null) { params }::class
        }
        // The count has to change whenever a store is added to or removed from the module.
        assertEquals(43, stores.size)
        assertEquals(stores, resolved)
    }
}
