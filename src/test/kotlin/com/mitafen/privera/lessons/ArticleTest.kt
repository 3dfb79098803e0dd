/*
 * Drives `ArticleStore` through the shared app's Koin container to check loading, favourites and
 * formula solving against the bundled content. Each test picks its article by querying
 * `CatalogDao` rather than using a fixed id, so it works with whatever content is installed.
 * Favourite changes are checked in `LibraryDao` as well as in the store state, which shows the
 * store writes them through. Formula checks call `FormulaInput.solve` directly on a formula taken
 * from the loaded state.
 */
package com.mitafen.privera.lessons

import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.db.FormulaDao
import com.mitafen.privera.core.db.LibraryDao
import com.mitafen.privera.core.formula.FormulaInput
import com.mitafen.privera.core.formula.FormulaInput.Outcome
import com.mitafen.privera.core.formula.formatResult
import com.mitafen.privera.feature.article.presentation.ArticleContract
import com.mitafen.privera.feature.article.presentation.ArticleStore
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.parametersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ArticleTest {
    /**
     * The container is shared by every test class that uses `LearningApp`, so favourites and
     * visits written here stay visible to the other tests.
     */
    private val koin = LearningApp.koin

    /** The first chemistry lesson of grade 8 that has formulas, opened in its store. */
    private suspend fun openFormulaArticle(): ArticleContract.State {
        // Takes the first grade-8 chemistry article that has at least one formula; `first` throws
        // if none has one.
        val id = koin.get<CatalogDao>().articlesByGrade("chemistry", 8)
            .first { koin.get<FormulaDao>().byArticle(it.id).isNotEmpty() }.id
        return koin.get<ArticleStore> { parametersOf(id) }
            .after(ArticleContract.Intent.Load) { it.article != null && !it.loading }
    }

    @Test
    fun articleLoadsAndTogglesFavourite() = runBlocking {
        val id = koin.get<CatalogDao>().articlesByGrade("physics", 7).first().id
        val store = koin.get<ArticleStore> { parametersOf(id) }
        // Waits until the article is present and loading has finished, so the assertions never see
        // a half-loaded state.
        val loaded = store.after(ArticleContract.Intent.Load) { it.article != null && !it.loading }
        assertEquals(id, loaded.article?.id)
        assertTrue(loaded.article!!.bodyHtml.isNotBlank())
        assertFalse(loaded.favorite)
        // Each toggle waits for the flag to flip, then the DAO is read to prove the change was
        // stored and not only shown.
        store.after(ArticleContract.Intent.ToggleFavorite) { it.favorite }
        assertTrue(koin.get<LibraryDao>().isFavorite(id))
        store.after(ArticleContract.Intent.ToggleFavorite) { !it.favorite }
        assertFalse(koin.get<LibraryDao>().isFavorite(id))

        // An unknown id leads to an error state with no article instead of a state that keeps
        // loading.
        val missing = koin.get<ArticleStore> { parametersOf("no.such.article") }
            .after(ArticleContract.Intent.Load) { it.error != null }
        assertEquals(null, missing.article)
    }

    @Test
    fun formulaSolvesTheBlankAndRefusesOutOfBounds() = runBlocking {
        val formula = openFormulaArticle().formulas.first()
        val vars = formula.variables
        // All but the last filled with 2: the last one is computed, and putting it back solves
        // the first one to 2 again.
        val typed = vars.dropLast(1).associate { it.name to "2" }
        val found = assertIs<Outcome.Found>(FormulaInput.solve(formula, typed))
        assertEquals(vars.last().name, found.name)
        // Drops the first variable and supplies the computed value for the last one, so the first
        // variable becomes the blank and should come back as 2.
        val back = vars.drop(1).associate { it.name to (typed[it.name] ?: formatResult(found.value)) }
        val again = assertIs<Outcome.Found>(FormulaInput.solve(formula, back))
        // Compared within 1e-6, because the value goes through `formatResult` and back.
        assertEquals(2.0, again.value, 1e-6)

        // With nothing typed there is too little to solve, which is reported as `NeedMore` rather
        // than as an error.
        assertEquals(Outcome.NeedMore, FormulaInput.solve(formula, emptyMap()))
        // Non-numeric input in a known variable makes the formula impossible to solve instead of
        // throwing.
        assertIs<Outcome.Impossible>(FormulaInput.solve(formula, typed + (vars.first().name to "abc")))
        val bounded = vars.first { it.min != null }
        // The test takes -1000 to be below the variable's lower bound; the message names the
        // variable and begins with the Russian for "value must be".
        val refused = assertIs<Outcome.Impossible>(FormulaInput.solve(formula, typed + (bounded.name to "-1000")))
        assertTrue(refused.message.startsWith("${bounded.name}: значение должно быть"))
    }
}
