/*
 * Holds a topic title with the task links that examRows resolved for it.
 */
package com.mitafen.privera.feature.periodic

data class ExamTopicRow(val title: String, val links: List<ExamTaskLink>)
