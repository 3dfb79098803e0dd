/*
 * Names an exam topic and the task labels grouped under it.
 */
package com.mitafen.privera.feature.periodic

data class ExamTopic(val title: String, val labels: List<String>)
