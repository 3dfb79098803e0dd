/*
 * Drives the periodic table store and the element quiz store through the full app Koin graph. The
 * graph is built after user.home is redirected to a temporary folder, and the real value is
 * restored after each test. One test opens iron's card and checks its electron configuration, its
 * linked article and its exam links. The other shows that a riddle answered right only after a
 * miss adds nothing to the score, while a first-tap hit adds one.
 */
package com.mitafen.privera.feature.periodic

import com.mitafen.privera.core.chem.ElementRiddle
import com.mitafen.privera.core.content.BundledContentInstaller
import com.mitafen.privera.core.db.ArticleDao
import com.mitafen.privera.core.mvi.SavedSlot
import com.mitafen.privera.core.steps.Piece
import com.mitafen.privera.di.appModules
import com.mitafen.privera.feature.periodic.presentation.PeriodicContract
import com.mitafen.privera.feature.periodic.presentation.PeriodicQuizContract
import com.mitafen.privera.feature.periodic.presentation.PeriodicQuizStore
import com.mitafen.privera.feature.periodic.presentation.PeriodicStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import org.koin.dsl.koinApplication
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Periodic table and its quiz (issue 13, jobs 41–42), each through its store from the app's Koin modules. */
class PeriodicTest {

    /**
     * Joins the pieces' text with no separator, so a configuration can be compared as one string.
     */
    private fun text(pieces: List<Piece>) = pieces.joinToString("") { it.text }

    /**
     * Read when the instance is built, before the redirect below, so restoreHome can put it back.
     */
    private val home = System.getProperty("user.home")
    /**
     * user.home is changed before the graph is built, so whatever the graph derives from it points
     * into the temporary folder.
     */
    private val koin = run {
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        koinApplication { modules(appModules()) }.koin
    }

    @AfterTest
    fun restoreHome() { System.setProperty("user.home", home) }

    @Test
    fun tappingIronOpensItsCardWithArticlesAndExamTasks() = runBlocking {
        // Articles and exam tasks come from the bundled content, so it is installed before the
        // store loads.
        koin.get<BundledContentInstaller>().installIfNeeded()
        val store = koin.get<PeriodicStore> { parametersOf(SavedSlot.InMemory()) }
        store.dispatch(PeriodicContract.Intent.Load)
        // 26 is iron's atomic number, matching the Fe symbol asserted below.
        store.dispatch(PeriodicContract.Intent.Select(26))
        // The wait is on examTasks being present; the card is then read from that same state, and
        // the 10-second timeout makes a stuck store fail instead of hang.
        val state = withTimeout(10_000) { store.state.first { it.examTasks != null } }

        val card = assertNotNull(state.card)
        assertEquals("Fe", card.symbol)
        assertEquals("[Ar] 3d6 4s2", text(card.configuration))
        val article = ELEMENT_ARTICLES.getValue("Fe").single()
        // Iron's single article from ELEMENT_ARTICLES has to exist in the database after
        // installation.
        assertNotNull(koin.get<ArticleDao>().byId(article.id))
        assertTrue(state.exam.flatMap { it.links }.any { it.label == "ОГЭ 2" })
    }

    @Test
    fun quizMarksAWrongAndARightTapAndKeepsScore() {
        // No Load is dispatched: the first riddle is already in the initial state.
        val store = koin.get<PeriodicQuizStore> { parametersOf(SavedSlot.InMemory()) }
        val first = assertNotNull(store.state.value.riddle)
        // Any element other than the answer: 2 when the answer is 1, otherwise 1.
        val miss = if (first.number == 1) 2 else 1
        store.dispatch(PeriodicQuizContract.Intent.Tap(miss))
        assertEquals(false, store.state.value.correct)
        assertContains(text(ElementRiddle.answer(first, miss)), "Вы нажали")
        store.dispatch(PeriodicQuizContract.Intent.Tap(first.number))
        // The right tap that follows a miss leaves the score at 0.
        assertEquals(0, store.state.value.score)

        // Next brings a new riddle; hitting it on the first tap marks it correct and raises the
        // score to 1.
        store.dispatch(PeriodicQuizContract.Intent.Next)
        val second = assertNotNull(store.state.value.riddle)
        store.dispatch(PeriodicQuizContract.Intent.Tap(second.number))
        assertEquals(true, store.state.value.correct)
        assertEquals(1, store.state.value.score)
        assertContains(text(ElementRiddle.answer(second, second.number)), "Верно")
    }
}
