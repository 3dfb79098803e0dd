package com.mitafen.privera.di

import com.mitafen.privera.core.appconfig.AppConfigSource
import com.mitafen.privera.core.content.BundledContentInstaller
import com.mitafen.privera.core.content.ContentAutoUpdate
import com.mitafen.privera.core.content.ContentImporter
import com.mitafen.privera.core.content.ContentUpdater
import com.mitafen.privera.core.db.ArticleDao
import com.mitafen.privera.core.db.CardDao
import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.db.FormulaDao
import com.mitafen.privera.core.db.LibraryDao
import com.mitafen.privera.core.db.PackageDao
import com.mitafen.privera.core.db.QuizDao
import com.mitafen.privera.core.db.SharedDatabase
import com.mitafen.privera.core.db.SyncDao
import com.mitafen.privera.core.db.VariantHistoryDao
import com.mitafen.privera.core.exam.VariantStorage
import com.mitafen.privera.core.plan.ExamPlanner
import com.mitafen.privera.core.plan.PlanStorage
import com.mitafen.privera.core.reminders.ReviewSync
import com.mitafen.privera.core.search.SearchRepository
import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.support.SupportApi
import com.mitafen.privera.core.sync.ProgressSync
import com.mitafen.privera.core.sync.SyncApi
import com.mitafen.privera.feature.article.domain.ArticleAssets
import org.koin.core.module.Module
import org.koin.dsl.module
import privera.app.generated.resources.Res

/**
 * Platform-independent Koin bindings — data access and stores.
 */
val coreModule: Module = module {
    single { SharedDatabase() }
    single { CatalogDao(get()) }
    single { ArticleDao(get()) }
    single { FormulaDao(get()) }
    // Schedule changes notify both the reminder sync and the progress sync.
    single {
        // The callback resolves ReviewSync and ProgressSync on each schedule change, not when
        // QuizDao is built.
        QuizDao(get(), onRecorded = {
            get<ReviewSync>().request()
            get<ProgressSync>().request()
        })
    }
    // Library changes are pushable progress — notify the sync engine.
    single { LibraryDao(get(), onFavoriteChanged = { get<ProgressSync>().request() }) }
    single { SyncDao(get()) }
    single { VariantHistoryDao(get(), get(), onAdded = { get<ProgressSync>().request() }) }
    single { CardDao(get()) }
    // Endpoint читається лямбдою на кожен виклик: runtime-override з
    // налаштувань, інакше дефолтна адреса.
    single {
        val settings = get<AppSettings>()
        SyncApi(get()) { settings.syncUrlOverride ?: "https://api.studyapp.example/sync/v1" }
    }
    single {
        // Same per-call lookup as SyncApi, so a changed supportUrlOverride applies to the next
        // request.
        val settings = get<AppSettings>()
        SupportApi(get()) { settings.supportUrlOverride ?: "https://api.studyapp.example/support/v1" }
    }
    // Після змін прогресу перепланувати нагадування.
    single {
        // ReviewSync is resolved only when the callback runs, so building ProgressSync doesn't
        // also build ReviewSync.
        ProgressSync(get(), get(), get(), { get<ReviewSync>().request() })
    }
    single { PackageDao(get()) }
    single { ContentImporter(get()) }
    single { BundledContentInstaller(get(), get()) }
    // Checks for and installs content updates.
    single {
        ContentUpdater(
            httpClient = get(), importer = get(), packageDao = get(), searchRepository = get(),
            settings = get(),
            onInstalled = { get<ReviewSync>().request() },
        )
    }
    // Reschedules review reminders from the quiz schedule, subjects and exam plans.
    single {
        // Each provider is a lambda, so the DAO and planner are looked up every time ReviewSync
        // reads them, not when ReviewSync is built.
        ReviewSync(
            schedule = { get<QuizDao>().scheduleAll() },
            subjects = { get<CatalogDao>().subjects() },
            plans = { get<ExamPlanner>().all() },
            settings = get(),
            publisher = get(),
        )
    }
    // Content auto-update, when the setting is on.
    single {
        // ContentUpdater is resolved on each check, not when ContentAutoUpdate is built.
        ContentAutoUpdate(settings = get(), check = { get<ContentUpdater>().check() })
    }
    // App config, with the bundled `files/app-config.json` (Compose Resources) as fallback.
    single {
        AppConfigSource(
            httpClient = get(),
            settings = get(),
            bundled = { Res.readBytes("files/app-config.json").decodeToString() },
        )
    }
    single { SearchRepository(get()) }
    // Declaration order here doesn't matter: Koin creates each single on its first get() and
    // reuses that one instance, so AppSettings can come after the bindings that use it.
    single { AppSettings(get()) }
    single { VariantStorage(get()) }
    single { PlanStorage(get()) }
    single { ExamPlanner(get(), get()) }
    single { ArticleAssets() }
}
