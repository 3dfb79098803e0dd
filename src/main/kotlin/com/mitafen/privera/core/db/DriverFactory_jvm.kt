package com.mitafen.privera.core.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import java.io.File

/**
 * Идемпотентная первичная инициализация БД на JVM. user_version = 0 ⇒ create + выставить
 * target атомарно; иначе migrate(current→target). Драйвер открывается без схемы —
 * миграция выполняется отдельно, а не при открытии.
 */
suspend fun provideDbDriver(schema: SqlSchema<QueryResult.AsyncValue<Unit>>): SqlDriver {
    // The driver is opened without a schema, so tables are created or migrated only through
    // migrateAtomically below.
    val driver = JdbcSqliteDriver("jdbc:sqlite:${databaseFile().absolutePath}")
    val target = schema.version
    val current = readUserVersion(driver)
    migrateAtomically(driver, schema, current, target)
    return driver
}

/**
 * An empty result or a null value reads as 0, which migrateAtomically treats as a new database.
 */
private fun readUserVersion(driver: SqlDriver): Long =
    driver.executeQuery(
        identifier = null,
        sql = "PRAGMA user_version",
        mapper = { cursor ->
            val v = if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L
            QueryResult.Value(v)
        },
        parameters = 0,
    ).value

fun databaseFile(): File {
    val dir = File(System.getProperty("user.home"), ".Privera")
    // The directory must exist before SQLite can create the file; an existing directory is fine.
    dir.mkdirs()
    return File(dir, "privera.db")
}
