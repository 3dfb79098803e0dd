/*
 * Holds one exam task label and the text displayed for it.
 */
package com.mitafen.privera.feature.periodic

data class ExamTaskLink(val label: String, val text: String)
