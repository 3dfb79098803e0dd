/*
 * Registers the JVM desktop bindings in Koin. It provides one OkHttp-backed HTTP client, key-value
 * Settings, and YooKassa support billing that opens URLs through SystemBrowser. It also binds
 * ReviewPublisher to the NoopReviewPublisher object.
 */
package com.mitafen.privera.di

import com.mitafen.privera.core.appconfig.openSafely
import com.mitafen.privera.core.reminders.NoopReviewPublisher
import com.mitafen.privera.core.reminders.ReviewPublisher
import com.mitafen.privera.core.support.SupportBilling
import com.mitafen.privera.core.support.YooKassaSupportBilling
import com.russhwolf.settings.Settings
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import org.koin.core.module.Module
import org.koin.dsl.module

val platformModule: Module = module {
    single<HttpClient> {
        HttpClient(OkHttp)
    }
    single<SupportBilling> {
        // Koin resolves both get() calls from the graph by the parameter types this constructor
        // expects.
        YooKassaSupportBilling(
            get(),
            get(),
            "desktop",
            { url -> SystemBrowser.openSafely(url) },
        )
    }
    single<Settings> { Settings() }
    // Desktop has no in-app review flow.
    single<ReviewPublisher> { NoopReviewPublisher }
}
