/*
 * Provides Compose building blocks for the article screen: a panel that offers an e-mail address
 * for reporting a problem, a thin icon-button wrapper, and a label naming where an article sits in
 * the catalog. The panel keeps no visibility state of its own, and its caller hides it through
 * onClose. The place label is loaded in a coroutine from CatalogDao, which Koin supplies. It is
 * reloaded only when the article's subject or section slug changes.
 */
package com.mitafen.privera.feature.article.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.db.CatalogDao
import com.mitafen.privera.core.model.Article
import org.koin.compose.koinInject

@Composable
private fun ReportPanel(
    email: String,
    title: String,
    onClose: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val spacing = PriveraTheme.spacing
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.screenPadding, vertical = spacing.itemGapLg),
        ) {
            Text(
                "Něco nesedí?",
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(spacing.itemGapMd))
            Text(
                "Ohlas chybu e-mailem — zkopíruje se inženýrům do předvyplněné " +
                        "zprávy aplikace.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(spacing.itemGap))
            Text(
                email,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.clickable {
                    clipboard.setText(AnnotatedString(email))
                },
            )
            Spacer(Modifier.height(spacing.itemGapMd))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Closing only invokes onClose, so the caller must stop showing the panel.
                TextButton(onClick = onClose) { Text("Zavřít") }
            }
        }
    }
}

@Composable
private fun ToolButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = description)
    }
}

/**
 * Short "Předmět · Kapitola" label built from the catalog titles for the
 * article's subject and section slugs. The section is optional, so the
 * label may hold the subject alone. Yields "" when the article has no
 * subject or the lookup fails.
 */
@Composable
private fun rememberArticlePlace(article: Article?): String {
    val catalog = koinInject<CatalogDao>()
    val subjectSlug = article?.subjectSlug
    val sectionSlug = article?.sectionSlug
    // Keying on the two slugs rather than the Article object means a new Article instance with the
    // same slugs reuses the current label without querying again.
    val place by produceState(
        initialValue = "",
        key1 = subjectSlug,
        key2 = sectionSlug,
    ) {
        // With no subject slug the producer returns early. This leaves the value as it stands: ""
        // on first use, or the previous article's label if the slugs changed from a non-null
        // subject.
        if (subjectSlug == null) return@produceState
        // Any exception from either lookup turns the whole label into "". A section query that
        // fails therefore also drops a subject title that was already found.
        value = runCatching {
            val subject = catalog.subjects().firstOrNull { it.slug == subjectSlug }?.title
            // Sections are queried only when sectionSlug is non-null, and only for this subject.
            val section = sectionSlug?.let { catalog.sections(subjectSlug).firstOrNull { it.slug == sectionSlug }?.title }
            // listOfNotNull drops titles that were not found. For example, subject "Fyzika" with
            // section "Optika" gives "Fyzika · Optika", the subject alone gives "Fyzika", and
            // neither gives "".
            listOfNotNull(subject, section).joinToString(" · ")
        }.getOrDefault("")
    }
    return place
}
