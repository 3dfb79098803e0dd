package com.mitafen.privera.core.circuit

/**
 * Неизменяемая конфигурация цепи: дерево [root] и счётчик свободных id.
 *
 * Нумерация R1…RN идёт по списку [resistors], то есть по обходу дерева
 * слева направо.
 */
data class Circuit(
    val root: Part,
    val nextId: Int,
) {
    val resistors: List<Resistor> = buildList { collect(root, this) }

    /**
     * Maps resistor id to its 1-based position in tree order, e.g. ids [1,4,2] give 1→1, 4→2, 2→3.
     */
    private val numbers = resistors.withIndex().associate { (index, resistor) -> resistor.id to index + 1 }

    /** Можно ли добавить ещё резистор (не больше [MAX_RESISTORS]). */
    val canAdd: Boolean get() = resistors.size < MAX_RESISTORS

    /** Номер резистора в подписи R1…R8. */
    fun number(id: Int): Int = numbers.getValue(id)

    /** Деталь с данным id, null если такой нет. */
    fun find(id: Int): Part? = find(root, id)

    /** Группа, непосредственным ребёнком которой является деталь. */
    fun parentOf(id: Int): Group? = parentOf(root, id)

    /** Номера резисторов поддерева [part]. */
    fun indices(part: Part): List<Int> = buildList { collect(part, this) }.map { number(it.id) }

    /**
     * Добавить новый `Resistor` после детали [target]; возвращает новую цепь
     * и id добавленного резистора.
     *
     * Нужный способ соединения зависит от родителя: если [target] лежит в
     * группе с `parallel == [parallel]`, вставка идёт прямо туда —
     * добавление за `R2` из `S(R1,R2)` даёт `S(R1,R2,R3)`. Иначе
     * [target] и новая деталь заворачиваются в свежую `Group` нужного
     * способа.
     */
    fun add(target: Int, parallel: Boolean): Pair<Circuit, Int> {
        require(canAdd) { "не больше $MAX_RESISTORS резисторов" }
        val fresh = Resistor(nextId)
        // The fresh resistor takes nextId and a wrapping group takes the next value, so both ids
        // stay distinct and nextId grows by one or two.
        var next = nextId + 1
        val parent = parentOf(target)
        val newRoot = if (parent != null && parent.parallel == parallel) {
            replace(root, parent.id) { part ->
                val group = part as Group
                // Never -1 here, because parent was found by having a child with this id.
                val at = group.parts.indexOfFirst { it.id == target }
                group.copy(parts = group.parts.toMutableList().apply { add(at + 1, fresh) })
            }
        } else {
            replace(root, target) { Group(next++, parallel, listOf(it, fresh)) }
        }
        // A new group can land inside a parent of the same kind, e.g. wrapping a P group in P;
        // normalizing flattens that.
        return Circuit(normalize(newRoot), next) to fresh.id
    }

    /**
     * Снять деталь с id [target] вместе с её поддеревом.
     *
     * Возвращает `null`, если у детали нет родительской группы: это корень
     * или такой детали в цепи нет. Группа, в которой осталась одна деталь,
     * заменяется этой деталью.
     */
    fun remove(target: Int): Circuit? {
        val parent = parentOf(target) ?: return null
        val newRoot = replace(root, parent.id) { part ->
            val kept = (part as Group).parts.filter { it.id != target }
            // A group left with one child is replaced by that child.
            kept.singleOrNull() ?: part.copy(parts = kept)
        }
        return Circuit(normalize(newRoot), nextId)
    }

    companion object {
        /** Больше восьми резисторов в цепи быть не может. */
        const val MAX_RESISTORS = 8

        /** Цепь из одного резистора. */
        fun single(): Circuit = Circuit(Resistor(1), 2)

        /**
         * [count] резисторов (от 2 до [MAX_RESISTORS]) одной группой,
         * параллельной или последовательной по [parallel].
         */
        fun row(count: Int, parallel: Boolean): Circuit {
            require(count in 2..MAX_RESISTORS)
            val resistors = (1..count).map { Resistor(it) }
            // Group id count+1 stays clear of resistor ids 1..count; count=3 gives R1..R3, group
            // 4, nextId 5.
            return Circuit(Group(count + 1, parallel, resistors), count + 2)
        }

        private fun collect(part: Part, out: MutableList<Resistor>) {
            when (part) {
                is Resistor -> out.add(part)
                is Group -> part.parts.forEach { collect(it, out) }
            }
        }

        private fun find(part: Part, id: Int): Part? {
            if (part.id == id) return part
            // Depth-first, returning the first match, so ids are expected to be unique.
            if (part is Group) part.parts.forEach { find(it, id)?.let { return it } }
            return null
        }

        private fun parentOf(part: Part, id: Int): Group? {
            if (part !is Group) return null
            if (part.parts.any { it.id == id }) return part
            part.parts.forEach { parentOf(it, id)?.let { return it } }
            return null
        }

        private fun replace(part: Part, id: Int, change: (Part) -> Part): Part = when {
            part.id == id -> change(part)
            part is Group -> part.copy(parts = part.parts.map { replace(it, id, change) })
            else -> part
        }

        /**
         * Вложенная группа того же способа соединения схлопывается в
         * родительскую — `P(P(R1,R2),R3)` становится `P(R1,R2,R3)`, а группа
         * из одной детали заменяется этой деталью.
         */
        internal fun normalize(part: Part): Part {
            if (part !is Group) return part
            val parts = part.parts
                .map { normalize(it) }
                .flatMap { if (it is Group && it.parallel == part.parallel) it.parts else listOf(it) }
            return parts.singleOrNull() ?: part.copy(parts = parts)
        }
    }
}
