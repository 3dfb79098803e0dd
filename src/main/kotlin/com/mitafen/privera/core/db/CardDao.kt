/*
 * Reads the stored cards of a deck, queried by the deck's article id. Each row's JSON payload is
 * decoded into a CardDto, turned into a WordCard with the deck's article id and deck id, and
 * paired with the row's progress columns. A row is skipped without error if its payload fails to
 * decode or if WordCard.of yields null.
 */
package com.mitafen.privera.core.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.mitafen.privera.core.cards.CardDeck
import com.mitafen.privera.core.cards.CardDto
import com.mitafen.privera.core.cards.CardState
import com.mitafen.privera.core.cards.WordCard
import kotlinx.serialization.json.Json

class CardDao internal constructor(
    private val sharedDatabase: SharedDatabase,
) {
    /**
     * With ignoreUnknownKeys, payloads that carry fields not in CardDto still decode instead of
     * throwing and being skipped.
     */
    internal val json: Json = Json { ignoreUnknownKeys = true }

    suspend fun states(deck: CardDeck): List<CardState> = sharedDatabase { db ->
        db.priveraDatabaseQueries.selectCardsOfArticle(deck.articleId).awaitAsList().mapNotNull { row ->
            val card = runCatching { json.decodeFromString<CardDto>(row.payload) }
                .getOrNull()
                ?.let { WordCard.of(deck.articleId, it, deck.id) }
                ?: return@mapNotNull null
            // Null progress columns leave correct as null and set box and dueAt to 0. Only a
            // stored 1 maps to true, so 0 or 2 gives false.
            CardState(
                card = card,
                correct = row.correct?.let { it == 1L },
                box = row.box?.toInt() ?: 0,
                dueAt = row.dueAt ?: 0L,
            )
        }
    }

}
