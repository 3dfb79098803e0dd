package com.mitafen.privera.cache.app

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.mitafen.privera.cache.PriveraDatabase
import kotlin.reflect.KClass

/**
 * The schema is asynchronous (AsyncValue), so creating or migrating it must be awaited.
 */
internal val KClass<PriveraDatabase>.schema: SqlSchema<QueryResult.AsyncValue<Unit>>
    get() = PriveraDatabaseImpl.Schema

internal fun KClass<PriveraDatabase>.newInstance(driver: SqlDriver): PriveraDatabase =
        PriveraDatabaseImpl(driver)
