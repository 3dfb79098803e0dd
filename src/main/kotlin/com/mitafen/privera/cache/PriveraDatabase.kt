/*
 * Defines the database handle: built from a SqlDriver, it exposes priveraDatabaseQueries and runs
 * suspending transactions because it extends SuspendingTransacter.
 */
package com.mitafen.privera.cache

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.mitafen.privera.cache.app.newInstance
import com.mitafen.privera.cache.app.schema

public interface PriveraDatabase : SuspendingTransacter {
  public val priveraDatabaseQueries: PriveraDatabaseQueries

  public companion object {
    /**
     * Lets callers write PriveraDatabase(driver) as if calling a constructor.
     */
    public operator fun invoke(driver: SqlDriver): PriveraDatabase =
        PriveraDatabase::class.newInstance(driver)

    /**
     * Schema returns AsyncValue results, so schema creation or migration must be awaited.
     */
    public val Schema: SqlSchema<QueryResult.AsyncValue<Unit>>
      get() = PriveraDatabase::class.schema
  }
}
