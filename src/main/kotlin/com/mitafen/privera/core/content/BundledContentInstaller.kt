package com.mitafen.privera.core.content

import com.mitafen.privera.content.ContentPackageDto
import com.mitafen.privera.core.db.PackageSource
import com.mitafen.privera.core.db.SharedDatabase
import com.mitafen.privera.core.util.decodeUtf8

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import privera.app.generated.resources.Res

/**
 * Устанавливает контентные пакеты, поставляемые с приложением
 * (files/content/<id>.json). Пакет импортируется, если он ещё не установлен,
 * установлен с меньшей версией или в нём остались урезанные решения.
 */
class BundledContentInstaller(
    private val sharedDatabase: SharedDatabase,
    private val importer: ContentImporter,
) {
    suspend fun installIfNeeded() = withContext(Dispatchers.Default) {
        for (bundled in BUNDLED_PACKAGES) {
            // Skips the resource read and parse when the installed copy is current, so a run with
            // nothing to install only queries the database.
            if (!shouldInstall(sharedDatabase, bundled.id, bundled.version)) continue
            val bytes = Res.readBytes("files/content/${bundled.id}.json")
            val raw = bytes.decodeUtf8()
            // A broken file throws ContentFormatException here, ending the loop, so later packages
            // are not installed on this run.
            val pkg: ContentPackageDto = PackageParser.parse(raw)
            importer.`import`(pkg, PackageSource.BUNDLED)
        }
    }
}
