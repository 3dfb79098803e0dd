package com.mitafen.privera.core.appconfig

import com.mitafen.privera.core.settings.AppSettings
import com.mitafen.privera.core.util.nowMillis
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Cache policy for the remote `/app/config.json`: loading serves the **cached JSON** when
 * it is younger than [TTL_MS], else the bundled asset; [refresh] fetches at most every
 * [REFRESH_MS] (6 h). Oversized payloads ([MAX_LENGTH]) and unparseable ones
 * ([AppConfigParser] → `null`) are discarded, keeping the current config.
 * Swap-only: the flow just re-emits [AppConfig]. Failures are swallowed silently.
 */
class AppConfigSource(
    private val httpClient: HttpClient,
    private val settings: AppSettings,
    private val bundled: suspend () -> String,
    private val platform: AppPlatform = currentPlatform,
    private val now: () -> Long = { nowMillis() },
    private val url: String = DEFAULT_URL,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val _config = MutableStateFlow(AppConfig.EMPTY)
    val config: StateFlow<AppConfig> = _config.asStateFlow()

    private val initialLoad: Job

    init {
        // Load without blocking the caller: fresh cache first, bundled asset as fallback.
        initialLoad = scope.launch { load() }
    }

    suspend fun load() {
        // Fresh only when 0 ≤ elapsed < TTL_MS (30 days = 2,592,000,000 ms). A timestamp in the
        // future gives a negative elapsed time, so the cache is treated as stale.
        val fresh = settings.appConfigFetchedAt?.let { now() - it in 0..<TTL_MS } == true
        val cached = settings.appConfigJson
            ?.takeIf { fresh }
            ?.let { AppConfigParser.parse(it, platform) }
        if (cached != null) {
            _config.value = cached
            return
        }
        // A throwing asset read and a null parse both end in AppConfig.EMPTY.
        _config.value = runCatching { bundled().let { AppConfigParser.parse(it, platform) } }
            .getOrNull() ?: AppConfig.EMPTY
    }

    /** One refresh per [REFRESH_MS]: fetch, size-cap, parse-or-discard, store + swap. */
    suspend fun refresh() {
        // A future timestamp does not throttle. Only a failed fetch or parse leaves the timestamp
        // unchanged, so the next call retries at once.
        val throttled = settings.appConfigFetchedAt?.let { now() - it in 0..<REFRESH_MS } == true
        if (throttled) return
        val json = runCatching {
            httpClient.get(settings.appConfigUrlOverride ?: url).takeIf { it.status.isSuccess() }?.bodyAsText()
        }.getOrNull() ?: return
        // Counts UTF-16 chars, not bytes.
        if (json.length > MAX_LENGTH) return
        val fresh = AppConfigParser.parse(json, platform) ?: return
        settings.appConfigJson = json
        // Stamped only after a successful parse, which both restarts the throttle and makes the
        // cache fresh for load().
        settings.appConfigFetchedAt = now()
        _config.value = fresh
    }

    private var started = false

    /** Kick a single load + refresh without blocking; later calls do nothing. */
    fun refreshInBackground() {
        if (started) return
        started = true
        scope.launch {
            // The constructor's load shows the cached or bundled config while the network fetch
            // runs; it must finish first so it cannot overwrite the fetched config.
            initialLoad.join()
            refresh()
        }
    }

    companion object {
        const val DEFAULT_URL: String = "https://api.config-host.example/app/config.json"
        const val MAX_LENGTH: Int = 8000

        /** Served cache younger than this is trusted; older than this falls back to bundled. */
        const val TTL_MS: Long = 30L * 24 * 60 * 60 * 1000

        /** Background refresh at most this often (6 h). */
        const val REFRESH_MS: Long = 6L * 60 * 60 * 1000
    }
}
