/*
 * Holds the fixed, ordered list of three card decks, each tying a deck id to an article id, an
 * optional exam label (null for the dictionary deck), a source list and the learner instruction in
 * Russian. cardDeck resolves an id to its entry.
 */
@file:JvmName("WordCardKt")

package com.mitafen.privera.core.cards

/**
 * The card decks.
 */
val CARD_DECKS: List<CardDeck> = listOf(
    CardDeck(
        id = "stress",
        title = "Ударения",
        articleId = "russian.phonetics.orthoepy",
        exam = "ЕГЭ 4",
        source = "Орфоэпический список ФИПИ",
        instruction = "Нажмите на ударную гласную. Верный ответ листается сам, " +
            "а слово с ошибкой вернётся в конце сессии и потом — по графику повторения.",
    ),
    CardDeck(
        id = "paronyms",
        title = "Паронимы",
        articleId = "russian.lexis.paronyms",
        exam = "ЕГЭ 5",
        source = "Список паронимов ФИПИ",
        instruction = "Выберите слово, которое подходит по смыслу. Верный ответ листается сам, " +
            "а сочетание с ошибкой вернётся в конце сессии и потом — по графику повторения.",
    ),
    CardDeck(
        id = "dictionary",
        title = "Словарные слова",
        articleId = "russian.spell-root.dictionary-words",
        exam = null,
        source = "Словарные слова 1–4 классов",
        instruction = "Выберите пропущенную букву. В слове с двумя трудными местами каждое — " +
            "своя карточка. Слово с ошибкой вернётся в конце сессии и потом — по графику повторения.",
    ),
)

/**
 * Linear scan with exact, case-sensitive matching: "stress" finds the orthoepy deck, while
 * "Stress" or an unknown id returns null.
 */
fun cardDeck(id: String): CardDeck? = CARD_DECKS.firstOrNull { it.id == id }
