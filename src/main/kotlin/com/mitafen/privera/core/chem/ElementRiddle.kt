package com.mitafen.privera.core.chem

import com.mitafen.privera.core.steps.Piece
import kotlin.random.Random

object ElementRiddle {

	/** Number of riddles in a round. */
	const val ROUND = 10

	/** The question shown for a riddle. */
	fun prompt(riddle: Riddle): List<Piece> =
		when (riddle.kind) {
			// Only NAME states the sought element outright; other kinds describe it by clue.
			RiddleKind.NAME -> listOf(Piece.Plain("Найдите: ${name(riddle.number)}"))
			else -> listOf(Piece.Plain("Найдите элемент: ")) + clue(riddle.kind, riddle.number)
		}

	/**
	 * The line for a tapped element: a confirmation when right, otherwise what was tapped, followed by
	 * its clue unless the riddle asks for the name.
	 */
	fun answer(riddle: Riddle, tapped: Int): List<Piece> {
		// Tapped is an atomic number counted from 1, so Z = 1 reads entry 0.
		val what: String = "${Elements.all[tapped - 1].symbol} — ${name(tapped)}"
		if (tapped == riddle.number) return listOf(Piece.Plain("Верно: $what"))
		val opening: Piece = Piece.Plain("Вы нажали $what")
		// A NAME riddle adds no clue, since its clue is the name already in the line.
		return if (riddle.kind == RiddleKind.NAME) listOf(opening)
		else listOf(opening, Piece.Plain(": ")) + clue(riddle.kind, tapped)
	}

	/**
	 * The asked attribute of Z. CONFIGURATION reuses [ElectronConfiguration]'s pieces.
	 */
	fun clue(kind: RiddleKind, z: Int): List<Piece> =
		when (kind) {
			RiddleKind.NAME -> listOf(Piece.Plain(name(z)))
			RiddleKind.POSITION -> listOf(Piece.Plain(PeriodicCard.position(z)))
			RiddleKind.SHELLS ->
				listOf(Piece.Plain("электроны по слоям " + ElectronConfiguration.shells(z).joinToString(", ")))
			RiddleKind.CONFIGURATION -> ElectronConfiguration.pieces(z)
		}

	/**
	 * A round of elements drawn at random from [ElementFactsTable]'s school set, each with a random
	 * kind of riddle.
	 */
	fun round(random: Random): List<Riddle> =
		ElementFactsTable.SCHOOL
			.shuffled(random)
			.take(ROUND)
			.map { Riddle(it, RiddleKind.entries.random(random)) }

	/**
	 * Lowercased because the name always follows other words in a line.
	 */
	private fun name(z: Int): String = ElementFactsTable.of(z).name.lowercase()
}
