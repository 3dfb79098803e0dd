package com.mitafen.privera.core.appconfig

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Разбор файла настроек приложения и проверка каждого поля.
 *
 * Ничего из файла не берётся «как есть»: неизвестные поля игнорируются,
 * неподходящий проект или блок просто отбрасывается. То, чем клиент
 * открывает ссылку или строит адрес отправки, проверяется отдельно — адрес
 * обязан быть https на домене из списка [ALLOWED_HOSTS], письмо — на
 * [ALLOWED_MAIL_DOMAINS].
 *
 * Функции здесь чистые: без сети и без Android.
 */
object AppConfigParser {

    /** Какую версию схемы понимает это приложение. Другая = файла нет. */
    const val SCHEMA = 1

    /** Домены, на которые разрешены ссылки; каждый также с префиксом `www.`. */
    val ALLOWED_HOSTS: Set<String> = setOf(
        "first-site.example", "second-site.example", "third-site.example", "studio.example",
    ).flatMap { listOf(it, "www.$it") }.toSet()

    val ALLOWED_MAIL_DOMAINS: Set<String> = setOf("ya.ru", "yandex.ru", "studio.example")

    /**
     * Lengths count UTF-16 chars. Text may be empty, but title and glyph may not.
     */
    private const val MAX_TITLE = 48
    private const val MAX_TEXT = 140
    private const val MAX_GLYPH = 3

    /**
     * Unknown keys let extra fields pass without a schema change.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Знаки, которые можно рисовать помимо букв и цифр.
    private const val PUNCTUATION = " .,:;!?—–-«»()%№/+'’"

    /**
     * Разобрать файл. `null` — если файл не разобрался или версия схемы
     * другая. Проекты, не прошедшие проверку (см. [isValid]), отбрасываются,
     * а блоки labs и report при неверных данных остаются пустыми.
     */
    fun parse(text: String, platform: AppPlatform): AppConfig? {
        // Any decode error fails the whole file, not just one project. That includes one project
        // missing id, glyph, title, text or url, since those fields have no defaults.
        val dto = runCatching { json.decodeFromString<ConfigDto>(text) }.getOrNull() ?: return null
        // A file without schema decodes as 0 and is always rejected.
        if (dto.schema != SCHEMA) return null

        val projects = dto.projects
            ?.takeIf(ProjectsDto::enabled)
            ?.items.orEmpty()
            .filter { it.enabled && platform.key in it.platforms && isValid(it) }
            .map { Project(it.id, it.subject, it.glyph, it.title, it.text, it.url) }

        // labsBase stays null unless the base is an allowed https URL ending in '/' with no query
        // or fragment.
        val labsBase = dto.labs
            ?.takeIf { it.enabled && isAllowedUrl(it.base) && it.base.endsWith("/") && '?' !in it.base && '#' !in it.base }
            ?.base

        val reportEmail = dto.report
            ?.takeIf { it.enabled && isAllowedEmail(it.email) }
            ?.email

        val supportEnabled = dto.support?.enabled ?: false

        return AppConfig(
            projects = projects,
            labsBase = labsBase,
            reportEmail = reportEmail,
            supportEnabled = supportEnabled,
        )
    }

    /** Проект годится к показу: id-слаг, разрешённый адрес, непустой рисуемый текст в пределах длины. */
    private fun isValid(project: ProjectDto) =
        isSlug(project.id) &&
            isAllowedUrl(project.url) &&
            project.title.isNotBlank() && project.title.length <= MAX_TITLE && isDrawable(project.title) &&
            project.text.length <= MAX_TEXT && isDrawable(project.text) &&
            project.glyph.isNotBlank() && project.glyph.length <= MAX_GLYPH && isDrawable(project.glyph)

    /**
     * Адрес подходит для открытия в браузере: https, известный домен и никакого
     * спрятанного в адрес пароля или порта.
     */
    fun isAllowedUrl(url: String): Boolean {
        if (!url.startsWith("https://")) return false
        val host = url.removePrefix("https://").takeWhile { it != '/' && it != '?' && it != '#' }
        if ('@' in host || ':' in host) return false
        // Only an exact, case-insensitive match counts, so subdomains other than www are rejected.
        return host.lowercase() in ALLOWED_HOSTS
    }

    /** Письмо подходит для составления: известный почтовый домен и простой адрес. */
    fun isAllowedEmail(email: String): Boolean {
        val local = email.substringBefore('@', "")
        val domain = email.substringAfter('@', "")
        return local.isNotEmpty() &&
            domain.lowercase() in ALLOWED_MAIL_DOMAINS &&
            local.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-" }
    }

    /**
     * Only lowercase slugs pass, so "Lab-1" fails.
     */
    private fun isSlug(id: String) =
        id.isNotEmpty() && id.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }

    /** Только латиница, кириллица, цифры и знаки из [PUNCTUATION]. */
    private fun isDrawable(text: String) = text.all { char ->
        char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' ||
            char in 'А'..'я' || char == 'ё' || char == 'Ё' ||
            char in PUNCTUATION
    }

    // --- сырые формы -----------------------------------------------------

    @Serializable
    private data class ConfigDto(
        val schema: Int = 0,
        val projects: ProjectsDto? = null,
        val labs: LabsDto? = null,
        val report: ReportDto? = null,
        val support: SupportDto? = null,
    )

    @Serializable
    private data class SupportDto(val enabled: Boolean = false)

    @Serializable
    private data class ProjectsDto(
        val enabled: Boolean = false,
        val items: List<ProjectDto> = emptyList(),
    )

    /**
     * Without a platforms list, a project goes to every platform. An empty list shows it nowhere.
     * Unlike the blocks, a project is enabled by default.
     */
    @Serializable
    private data class ProjectDto(
        val id: String,
        val enabled: Boolean = true,
        val platforms: List<String> = AppPlatform.entries.map(AppPlatform::key),
        val subject: String? = null,
        val glyph: String,
        val title: String,
        val text: String,
        val url: String,
    )

    @Serializable
    private data class LabsDto(val enabled: Boolean = false, val base: String = "")

    @Serializable
    private data class ReportDto(val enabled: Boolean = false, val email: String = "")
}
