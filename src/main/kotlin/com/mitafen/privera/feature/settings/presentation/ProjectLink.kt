/*
 * Pairs a project with the URL string that links to it.
 */
package com.mitafen.privera.feature.settings.presentation

import com.mitafen.privera.core.appconfig.Project

data class ProjectLink(val project: Project, val url: String)
