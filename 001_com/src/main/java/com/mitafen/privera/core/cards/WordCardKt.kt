@file:JvmName("WordCardKt")

package com.mitafen.privera.core.cards

/**
 * The card decks.
 */
val CARD_DECKS: List<CardDeck> = listOf(
    CardDeck(
        id = "stress",
        name = "Ударения",
        articleId = "russian.phonetics.orthoepy",
        badge = "ЕГЭ 4",
        hubTitle = "Орфоэпический список ФИПИ",
        intro = "Нажмите на ударную гласную. Верный ответ листается сам, " +
            "а слово с ошибкой вернётся в конце сессии и потом — по графику повторения.",
    ),
    CardDeck(
        id = "paronyms",
        name = "Паронимы",
        articleId = "russian.lexis.paronyms",
        badge = "ЕГЭ 5",
        hubTitle = "Список паронимов ФИПИ",
        intro = "Выберите слово, которое подходит по смыслу. Верный ответ листается сам, " +
            "а сочетание с ошибкой вернётся в конце сессии и потом — по графику повторения.",
    ),
    CardDeck(
        id = "dictionary",
        name = "Словарные слова",
        articleId = "russian.spell-root.dictionary-words",
        badge = null,
        hubTitle = "Словарные слова 1–4 классов",
        intro = "Выберите пропущенную букву. В слове с двумя трудными местами каждое — " +
            "своя карточка. Слово с ошибкой вернётся в конце сессии и потом — по графику повторения.",
    ),
)

/**
 * Linear scan over the decks above. An unknown id gives null, and if two decks ever shared an id
 * the first listed would win, so ids must stay unique. The match is on id, never on name or
 * articleId.
 */
fun cardDeck(id: String): CardDeck? = CARD_DECKS.firstOrNull { it.id == id }
