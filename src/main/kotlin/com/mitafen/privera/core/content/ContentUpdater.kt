/*
 * Fetches a remote package index, decides per package whether a download is needed, verifies and
 * imports each download, and reports which ids were installed and what failed. check serializes
 * runs through the mutex and delegates to checkLocked, which loops over the index and sorts each
 * InstallOutcome from install into the installed or failure list. Search data is invalidated and
 * onInstalled runs only when at least one package was installed.
 */
package com.mitafen.privera.core.content

import com.mitafen.privera.content.RemoteIndexDto
import com.mitafen.privera.content.RemotePackageDto
import com.mitafen.privera.core.db.PackageDao
import com.mitafen.privera.core.db.PackageSource
import com.mitafen.privera.core.search.SearchRepository
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.util.decodeUtf8
import com.mitafen.privera.core.util.nowMillis
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Online оновлення контенту: тягне індекс пакетів, для кожного пакета
 * порівнює версії і — якщо новіше — завантажує, перевіряє SHA-256 і
 * передає імпортеру.
 *
 * Помилка окремого пакета (немає мережі, збій хешу, збій імпорту) не зупиняє
 * оновлення — пакет просто потрапляє до списку збоїв.
 */
class ContentUpdater(
    private val httpClient: HttpClient,
    private val importer: ContentImporter,
    private val packageDao: PackageDao,
    private val searchRepository: SearchRepository,
    private val settings: AppSettings,
    private val indexUrl: String = DEFAULT_INDEX_URL,
    private val onInstalled: () -> Unit = {},
) {
    // Index fields the DTO does not declare are ignored, so they do not fail the whole decode.
    private val json = Json { ignoreUnknownKeys = true }

    private val mutex = Mutex()

    /** Перевіряє індекс і виконує оновлення; одночасні виклики виконуються по черзі. */
    suspend fun check(): UpdateResult = mutex.withLock { checkLocked() }

    private suspend fun checkLocked(): UpdateResult {
        // A non-null override from settings takes precedence over the constructor URL. A network
        // or decode error ends the check early with a single failure message.
        val index = runCatching {
            json.decodeFromString(RemoteIndexDto.serializer(), httpClient.get(settings.contentIndexUrlOverride ?: indexUrl).bodyAsText())
        }.getOrElse { e ->
            return UpdateResult(failures = listOf("Список обновлений недоступен: ${e.message}"))
        }

        // This is recorded only after the index decoded, so a failed fetch leaves the previous
        // check time unchanged.
        settings.lastUpdateCheckAt = nowMillis()

        val installed = mutableListOf<String>()
        val failures = mutableListOf<String>()

        // Packages are handled one at a time in index order, so installed ids keep that order.
        for (remote in index.packages) {
            when (val outcome = install(remote)) {
                InstallOutcome.Installed -> installed += remote.id
                InstallOutcome.Skipped -> Unit
                is InstallOutcome.Failed -> failures += outcome.reason
            }
        }
        // Invalidation and the callback happen once per check, after all imports, not once per
        // package.
        if (installed.isNotEmpty()) {
            searchRepository.invalidate()
            onInstalled()
        }
        return UpdateResult(installedPackageIds = installed, failures = failures)
    }

    private suspend fun install(remote: RemotePackageDto): InstallOutcome {
        val currentVersion = packageDao.versionOf(remote.id)
        // Example: installed 3 and remote 3 is skipped unless solutions are stripped, while
        // installed 2 and remote 3 downloads. A package with no stored version (null) always
        // downloads.
        if (currentVersion != null && currentVersion >= remote.version) {
            // Версія та сама/новіша — але якщо розв'язки пакета урізано, завантажуємо його знову.
            if (!packageDao.hasStrippedSolutions(remote.id)) return InstallOutcome.Skipped
        }

        val bytes = runCatching { httpClient.get(remote.url).bodyAsBytes() }
            .getOrElse { return InstallOutcome.Failed("Пакет ${remote.id} не скачался: ${it.message}") }

        // The digest is compared as hex text ignoring case, so an uppercase checksum in the index
        // still matches.
        if (!Sha256.hex(bytes).equals(remote.checksum, ignoreCase = true)) {
            return InstallOutcome.Failed("Пакет ${remote.id}: контрольная сумма не сошлась")
        }

        // Parsing and importing share one runCatching, so a malformed package and a failing import
        // both become Failed with the exception message.
        val imported = runCatching {
            val dto = PackageParser.parse(bytes.decodeUtf8())
            importer.import(dto, PackageSource.DOWNLOADED)
        }
        if (imported.isFailure) {
            return InstallOutcome.Failed("Пакет ${remote.id} не установился: ${imported.exceptionOrNull()?.message}")
        }
        return InstallOutcome.Installed
    }

    // Skipped adds nothing to either list.
    private sealed interface InstallOutcome {
        data object Installed : InstallOutcome
        data object Skipped : InstallOutcome
        data class Failed(val reason: String) : InstallOutcome
    }

    companion object {
        const val DEFAULT_INDEX_URL = "https://api.updates.example/content/index.json"
    }
}
