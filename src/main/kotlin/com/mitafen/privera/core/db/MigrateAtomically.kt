package com.mitafen.privera.core.db

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * Атомарная миграция: [current] (0 = новая БД) → [target]. В одной транзакции create|migrate
 * и user_version = target — либо всё, либо ничего. При current != 0 и current >= target ничего не делает.
 */
internal suspend fun migrateAtomically(
    driver: SqlDriver,
    schema: SqlSchema<QueryResult.AsyncValue<Unit>>,
    current: Long,
    target: Long,
) {
    // A version of 0 always runs create, even when target is also 0.
    if (current != 0L && current >= target) return
    val transacter =
        object : SuspendingTransacterImpl(driver) {}
    transacter.transaction {
        if (current == 0L) {
            schema.create(driver).await()
        } else {
            schema.migrate(driver, current, target).await()
        }
        // Written inside the same transaction, so a failed create or migrate leaves the old
        // version for a retry.
        driver.execute(null, "PRAGMA user_version = $target", 0).await()
    }
}
