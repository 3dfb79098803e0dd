package com.mitafen.privera.core.search

/**
 * An in-memory full-text search index over articles.
 *
 * Matching model: query -> tokens (AND). Every token must match somewhere, otherwise
 * the article is excluded. Score then favours title hits over keyword hits over
 * summary/body hits.
 */
class SearchIndex(rows: List<SearchRow>) {

    private class Entry(
        val row: SearchRow,
        val title: String,
        val titleTokens: List<String>,
        val keywords: List<String>,
        val summary: String,
        val body: String,
    )

    /**
     * Fields are normalised once, at construction, so each query only normalises the query text.
     * The entry list is fixed after this.
     */
    private val entries: List<Entry> = rows.map { row ->
        Entry(
            row = row,
            title = SearchNormalizer.normalize(row.title),
            titleTokens = SearchNormalizer.tokenize(row.title),
            keywords = row.keywords.map(SearchNormalizer::normalize),
            summary = SearchNormalizer.normalize(row.summary),
            body = SearchNormalizer.normalize(row.bodyPlain),
        )
    }

    /**
     * Runs a free-text [raw] query. Returns hits best-first, at most [limit] of them.
     * An empty / whitespace-only query yields nothing.
     */
    fun query(raw: String, limit: Int = 50): List<SearchHit> {
        val tokens = SearchNormalizer.tokenize(raw)
        if (tokens.isEmpty()) return emptyList()
        // Unlike the tokens, the phrase keeps punctuation. It is compared with the normalised
        // title only for the exact or prefix bonus.
        val phrase = SearchNormalizer.normalize(raw)

        return entries
            .asSequence()
            .mapNotNull { entry ->
                val score = score(entry, tokens, phrase)
                // Any matched token earns at least 5, so a score of 0 always means some token
                // matched nothing.
                if (score == 0) null
                else SearchHit(
                    id = entry.row.id,
                    subjectSlug = entry.row.subjectSlug,
                    title = entry.row.title,
                    summary = entry.row.summary,
                    kind = entry.row.kind,
                    score = score,
                )
            }
            .sortedWith(compareByDescending<SearchHit> { it.score }.thenBy { it.title })
            .take(limit)
            .toList()
    }

    /** 0 = no match. All tokens must hit (AND); weights accumulate field hits. */
    private fun score(entry: Entry, tokens: List<String>, phrase: String): Int {
        var total = 0
        for (token in tokens) {
            val tokenScore = scoreToken(entry, token)
            if (tokenScore == 0) return 0 // AND semantics
            total += tokenScore
        }
        // Bonus: an exact full-title match or prefix match outranks a token soup.
        if (entry.title == phrase) total += 100
        else if (entry.title.startsWith(phrase)) total += 40
        return total
    }

    /**
     * The first matching branch wins, so a token earns only its best field. "кот" in the title
     * "Котлин" scores 35, even if the summary also contains it. A repeated query token adds its
     * score again.
     */
    private fun scoreToken(entry: Entry, token: String): Int = when {
        entry.titleTokens.any { it == token } -> 50
        entry.titleTokens.any { it.startsWith(token) } -> 35
        entry.keywords.any { it == token } -> 30
        entry.keywords.any { it.contains(token) } -> 20
        entry.summary.contains(token) -> 10
        entry.body.contains(token) -> 5
        else -> 0
    }
}
