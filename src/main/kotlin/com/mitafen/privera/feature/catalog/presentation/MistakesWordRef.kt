package com.mitafen.privera.feature.catalog.presentation

/** Ссылка на [mistakesWord] как функцию (Int) -> String. */
internal object MistakesWordRef : (Int) -> String by ::mistakesWord
