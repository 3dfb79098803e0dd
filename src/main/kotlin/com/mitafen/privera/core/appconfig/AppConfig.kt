package com.mitafen.privera.core.appconfig

/**
 * Client-side configuration: the project list plus where the app sends its own reports.
 *
 * @property projects the published projects.
 * @property labsBase base address the app resolves its URLs against; may be absent.
 * @property reportEmail mailbox for bug reports and questions; `null` when not set.
 * @property supportEnabled whether the support form is to be shown at all.
 */
data class AppConfig(
    val projects: List<Project>,
    val labsBase: String?,
    val reportEmail: String? = null,
    val supportEnabled: Boolean = false,
) {
    /**
     * Kept in the companion, so every use of EMPTY refers to one shared instance rather than
     * building a new config each time.
     */
    companion object {
        /** No projects and nothing else configured. */
        val EMPTY = AppConfig(emptyList(), null, null, false)
    }
}
