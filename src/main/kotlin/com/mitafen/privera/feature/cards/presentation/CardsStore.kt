/*
 * Runs a flashcard quiz for one deck as a state machine moving between overview, session and
 * summary phases. Intents arrive through dispatch, and each private handler either updates state
 * directly or reads the card and quiz DAOs in the store's scope before updating. A session holds a
 * queue of picked cards, the current index, the tapped answer and each card's first-try result. A
 * correct answer schedules a delayed AutoNext, and Next builds the summary once the queue is used
 * up.
 */
package com.mitafen.privera.feature.cards.presentation

import com.mitafen.privera.core.cards.CardSession
import com.mitafen.privera.core.cards.cardDeck
import com.mitafen.privera.core.db.CardDao
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.mvi.Store
import com.mitafen.privera.core.util.nowMillis
import com.mitafen.privera.feature.cards.presentation.CardsContract.Intent
import com.mitafen.privera.feature.cards.presentation.CardsContract.Phase
import com.mitafen.privera.feature.cards.presentation.CardsContract.SideEffect
import com.mitafen.privera.feature.cards.presentation.CardsContract.State
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlin.random.Random

class CardsStore(
  deckId: String,
  private val cardDao: CardDao,
  private val quizDao: QuizDao,
  private val clock: () -> Long = { nowMillis() },
  private val zone: TimeZone = TimeZone.currentSystemDefault(),
  private val random: Random = Random.Default,
  private val autoNextMs: Long = AUTO_NEXT_MS,
) : Store<State, Intent, SideEffect>(
  State(cardDeck(deckId))
) {
  override fun dispatch(intent: Intent) {
    when (intent) {
      Intent.Load -> {
        // A running session is never replaced by Load, while ToOverview below switches
        // unconditionally.
        if (state.value.phase is Phase.Session) return
        loadOverview()
      }
      Intent.Start -> start()
      is Intent.Tap -> tap(intent.index)
      Intent.Next -> next()
      is Intent.AutoNext -> {
        val s = state.value.phase as? Phase.Session ?: return
        // A stale timer is dropped if the user already moved on manually or the phase changed.
        if (s.index == intent.index && s.tapped != null) next()
      }
      Intent.ToOverview -> loadOverview()
    }
  }

  private fun loadOverview() {
    val deck = state.value.deck ?: return
    scope.launch {
      val states = cardDao.states(deck)
      update { it.copy(phase = Phase.Overview(CardSession.stats(states, clock(), zone))) }
    }
  }

  private fun start() {
    val deck = state.value.deck ?: return
    scope.launch {
      val cards = CardSession.pick(cardDao.states(deck), clock(), zone, random)
      // With no cards picked, the phase stays as it was.
      if (cards.isEmpty()) return@launch
      update { s ->
        s.copy(phase = Phase.Session(cards, 0, null, cards.size, emptyMap()))
      }
    }
  }

  private fun tap(index: Int) {
    val s = state.value.phase as? Phase.Session ?: return
    // Only one answer per card is taken, and indexes the card refuses are ignored.
    if (s.tapped != null || !s.card.accepts(index)) return
    val card = s.card
    val correct = card.isCorrect(index)
    // Only first tries count, so a retried card keeps its original score.
    val firstTime = card.key !in s.first
    update { st ->
      val sess = st.phase as? Phase.Session ?: return@update st
      st.copy(
        phase = sess.copy(
          // a card missed on its first try is asked again at the end of the queue
          queue = if (correct || !firstTime) sess.queue else sess.queue + card,
          tapped = index,
          first = if (firstTime) sess.first + (card.key to correct) else sess.first,
        )
      )
    }
    // Every tap is recorded, retries included.
    scope.launch { quizDao.record(card.articleId, card.key, correct) }
    if (correct) {
      // Captured now so the later AutoNext can tell whether this card is still shown.
      val cardIndex = s.index
      scope.launch {
        delay(autoNextMs)
        dispatch(Intent.AutoNext(cardIndex))
      }
    }
  }

  private fun next() {
    update { st ->
      val sess = st.phase as? Phase.Session ?: return@update st
      if (sess.tapped == null) return@update st
      if (sess.index + 1 < sess.queue.size) {
        st.copy(phase = sess.copy(index = sess.index + 1, tapped = null))
      } else {
        // A card missed once appears twice, so a 3-card session with one miss ends with a 4-card
        // queue but total 3.
        val unique = sess.queue.distinctBy { it.key }
        st.copy(
          phase = Phase.Summary(
            correct = sess.first.count { it.value },
            total = sess.size,
            mistakes = unique.filter { sess.first[it.key] == false },
          )
        )
      }
    }
  }

  companion object {
    const val AUTO_NEXT_MS = 600L
  }
}
