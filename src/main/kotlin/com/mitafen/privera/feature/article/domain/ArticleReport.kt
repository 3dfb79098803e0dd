package com.mitafen.privera.feature.article.domain

import com.mitafen.privera.core.appconfig.AppPlatform

/**
 * Builds the "something looks broken" link shown at the bottom of a rendered
 * article and the mail link for reporting it.
 */
object ArticleReport {
    const val FOOTER_HTML =
        """<p class="report-footer"><a href="https://report.invalid/">Нашли ошибку?</a></p>"""

    /**
     * A `mailto:` URI prefilled for [email] with the article, its version, the
     * platform, and where to describe what's wrong.
     */
    fun mailto(
        email: String,
        articleId: String,
        title: String,
        version: String,
        platform: AppPlatform,
    ): String {
        val subject = "Ошибка в статье: $articleId"
        // CRLF is the line break a mailto body expects once percent-encoded.
        val body =
            "Статья: $title\r\n" +
                "id: $articleId\r\n" +
                "Версия: $version, ${platform.key}\r\n" +
                "\r\n" +
                "Что не так:\r\n"
        return "mailto:$email?subject=${percentEncoded(subject)}&body=${percentEncoded(body)}"
    }

    private const val HEX = "0123456789ABCDEF"

    // Percent-encodes UTF-8 per RFC 3986: unreserved characters stay literal, every
    // other byte becomes %XX (uppercase hex).
    private fun percentEncoded(text: String): String =
        buildString {
            // Encoding works on UTF-8 bytes, so each Cyrillic letter becomes two %XX groups; a
            // space becomes %20 and CRLF becomes %0D%0A.
            for (byte in text.encodeToByteArray()) {
                // Byte is signed, so the mask keeps values 0..255 and HEX indexes stay within
                // 0..15.
                val value = byte.toInt() and 0xFF
                val char = value.toChar()
                if (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char in "-._~") {
                    append(char)
                } else {
                    append('%').append(HEX[value shr 4]).append(HEX[value and 0x0F])
                }
            }
        }
}
