/*
 * Checks the library screen and search through their stores on the shared app, so articles opened
 * or starred here go into the same database the other tests use. The library test first opens two
 * articles in `ArticleStore` and stars one, and then expects the library to list the starred one
 * as a favourite and both as recent visits, newest first. The search test takes a word from a real
 * article title, queries for it, narrows the hits by subject and then clears the query.
 */
package com.mitafen.privera.lessons

import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.feature.article.presentation.ArticleContract
import com.mitafen.privera.feature.article.presentation.ArticleStore
import com.mitafen.privera.feature.library.presentation.LibraryContract
import com.mitafen.privera.feature.library.presentation.LibraryStore
import com.mitafen.privera.feature.search.presentation.SearchContract
import com.mitafen.privera.feature.search.presentation.SearchStore
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.parametersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LibrarySearchTest {
    private val koin = LearningApp.koin

    @Test
    fun libraryListsFavouritesAndVisits() = runBlocking {
        // The destructuring needs at least two grade-7 informatics articles and throws otherwise.
        val (read, starred) = koin.get<CatalogDao>().articlesByGrade("informatics", 7).take(2).map { it.id }
        // Loading an article is enough to record it as visited; the test never stars it.
        koin.get<ArticleStore> { parametersOf(read) }
            .after(ArticleContract.Intent.Load) { it.article != null && !it.loading }
        val star = koin.get<ArticleStore> { parametersOf(starred) }
        star.after(ArticleContract.Intent.Load) { it.article != null && !it.loading }
        star.after(ArticleContract.Intent.ToggleFavorite) { it.favorite }

        val library = koin.get<LibraryStore>()
        val shown = library.after(LibraryContract.Intent.Load) { it.subjectTitles.isNotEmpty() }
        assertTrue(shown.favorites.any { it.id == starred })
        assertFalse(shown.favorites.any { it.id == read })
        // Other tests' visits may also be in `recent`, so the list is filtered to these two; the
        // starred one was opened last and must come first.
        assertEquals(listOf(starred, read), shown.recent.map { it.id }.filter { it == read || it == starred })
        assertEquals("Информатика", shown.subjectTitles["informatics"])

        library.after(LibraryContract.Intent.RemoveFavorite(starred)) { s -> s.favorites.none { it.id == starred } }
        val reloaded = koin.get<LibraryStore>().after(LibraryContract.Intent.Load) { it.subjectTitles.isNotEmpty() }
        assertFalse(reloaded.favorites.any { it.id == starred })
    }

    @Test
    fun searchFindsArticlesAndFiltersBySubject() = runBlocking {
        val article = koin.get<CatalogDao>().articlesByGrade("chemistry", 8).first()
        // Takes the first title word longer than four characters as the query; `first` throws if
        // the title has none.
        val word = article.title.split(' ').first { it.length > 4 }
        val store = koin.get<SearchStore>()
        store.after(SearchContract.Intent.Load) { it.subjects.isNotEmpty() }
        // Waits until the hits belong to this query and searching has stopped, so results from an
        // earlier query cannot pass.
        val found = store.after(SearchContract.Intent.Query(word)) { it.query == word && !it.searching && it.hits.isNotEmpty() }
        assertTrue(found.hits.any { it.id == article.id })

        // The filter narrows only `visibleHits`; every visible hit must belong to the chosen
        // subject.
        val chemistry = store.after(SearchContract.Intent.Filter("chemistry")) { it.subject == "chemistry" }
        assertTrue(chemistry.visibleHits.isNotEmpty() && chemistry.visibleHits.all { it.subjectSlug == "chemistry" })
        val elsewhere = store.after(SearchContract.Intent.Filter("biology")) { it.subject == "biology" }
        assertFalse(elsewhere.visibleHits.any { it.id == article.id })

        // An empty query clears the hits instead of matching everything.
        val cleared = store.after(SearchContract.Intent.Query("")) { it.query == "" }
        assertTrue(cleared.hits.isEmpty())
    }
}
