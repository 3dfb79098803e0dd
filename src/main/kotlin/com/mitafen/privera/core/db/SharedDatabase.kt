package com.mitafen.privera.core.db

import app.cash.sqldelight.db.SqlDriver
import com.mitafen.privera.cache.PriveraDatabase
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Лениво создаваемый экземпляр PriveraDatabase, разделяемый между
 * клиентами. Все операции над ним выполняются внутри [invoke].
 */
class SharedDatabase(
    @Volatile private var database: PriveraDatabase? = null,
) {

    private val initMutex = Mutex()

    /**
     * Сериализует блоки [transaction]: их многошаговое выполнение не
     * чередуется с другими блоками [transaction]. Обычные вызовы [invoke]
     * этот мьютекс не берут.
     */
    private val transactionMutex = Mutex()

    @Volatile
    private var driver: SqlDriver? = null

    private suspend fun initDatabase() {
        // Fast path without the lock. A database passed to the constructor skips creation, so
        // driver stays null.
        if (database != null) return

        initMutex.withLock {
            // yes, double check... second time "inside lock"
            if (database != null) return
            // Set driver before database, so a non-null database means driver is already set when
            // this path ran.
            val created = provideDbDriver(PriveraDatabase.Schema)
            driver = created
            database = PriveraDatabase(created)
        }
    }

    /**
     * Все обращения к разделяемой БД — только через [invoke]: при первом
     * вызове база инициализируется.
     */
    suspend operator fun <R> invoke(block: suspend (PriveraDatabase) -> R): R {
        initDatabase()
        return block(database ?: error("База не инициализирована"))
    }

    /**
     * Блок многошаговых мутаций: [block] выполняется под `transactionMutex`,
     * поэтому два блока [transaction] не чередуются посреди своего
     * исполнения.
     *
     * Защита от self-deadlock: [TransactionMarker] помечает контекст текущей
     * корутины — вложенный [transaction] от этой же корутины кидает
     * исключение заранее, а не виснет на нереентрантном мьютексе.
     */
    suspend fun <R> transaction(block: suspend (PriveraDatabase) -> R): R {
        val cur = coroutineContext[TransactionMarker]
        // Compared by identity: a transaction on another SharedDatabase inside this one is
        // allowed.
        if (cur?.owner === this) {
            error("Вложенная SharedDatabase.transaction: мьютекс уже занят этой же корутиной")
        }
        // Initialization happens before waiting on transactionMutex, so initMutex is never taken
        // while holding it.
        return invoke { db ->
            transactionMutex.withLock {
                // The marker is only visible inside block; coroutines launched elsewhere do not
                // inherit it.
                withContext(TransactionMarker(this)) {
                    block(db)
                }
            }
        }
    }

    /**
     * Если драйвер реализует `DeferredWrites`, записи из [block]
     * группируются им; иначе просто вызывает [block].
     */
    suspend fun <R> deferWrites(block: suspend () -> R): R {
        // Before the first invoke, or with a constructor-supplied database, driver is null and
        // block runs directly.
        val deferredDriver = driver as? DeferredWrites ?: return block()
        return deferredDriver.deferWrites(block)
    }

    private class TransactionMarker(val owner: SharedDatabase) :
        AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<TransactionMarker>
    }
}
