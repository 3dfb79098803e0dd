package com.mitafen.privera.core.support

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Client for the support payment endpoints. The server prices the levels;
 * this client only displays what it sent. Payment state stays server-side,
 * the client just polls [status] after handing the user [Created.confirmationUrl].
 */
class SupportApi(
    private val httpClient: HttpClient,
    private val baseUrl: () -> String,
) {
    data class Created(val id: String, val confirmationUrl: String)

    enum class Status {
        /** Not terminal yet: keep polling. */
        Pending,

        /** The payment succeeded. */
        Succeeded,

        /** The payment was canceled. */
        Canceled,

        /** The server reported the payment as unknown. */
        Unknown,
    }

    /** The offered levels. Empty when the server doesn't answer OK. */
    suspend fun levels(): List<SupportProduct> {
        // [baseUrl] is read on every call, so a changed URL applies without a new client.
        val response: HttpResponse = httpClient.get("${baseUrl()}/levels")
        if (response.status != HttpStatusCode.OK) return emptyList()
        // Unlike [status], a malformed body throws here instead of giving an empty list.
        val body: List<LevelDto> = json.decodeFromString(
            ListSerializer(LevelDto.serializer()),
            response.bodyAsText(),
        )
        return body.map { SupportProduct(it.id, rubles(it.amountKopecks)) }
    }

    /** Creates a payment; null when the server doesn't answer OK. */
    suspend fun create(
        level: String,
        email: String,
        client: String,
        key: String,
    ): Created? {
        val response: HttpResponse = httpClient.post("${baseUrl()}/payments") {
            // The caller's key is sent unchanged. Reusing it on a retry is what lets the server
            // treat both requests as one.
            header("Idempotence-Key", key)
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(CreateDto.serializer(), CreateDto(level, email, client)))
        }
        if (response.status != HttpStatusCode.OK) return null
        val body = json.decodeFromString(CreatedDto.serializer(), response.bodyAsText())
        return Created(body.id, body.confirmationUrl)
    }

    /** One status lookup. Any answer other than OK or Not Found, and any
     *  unreadable body, comes back as [Status.Pending]. */
    suspend fun status(id: String): Status {
        val response: HttpResponse = httpClient.get("${baseUrl()}/payments/$id")
        // Not Found still reaches the decoder, because that answer may carry a status such as
        // "unknown". With no readable body it ends up Pending.
        if (response.status != HttpStatusCode.OK && response.status != HttpStatusCode.NotFound) {
            return Status.Pending
        }
        val body = runCatching {
            json.decodeFromString(StatusDto.serializer(), response.bodyAsText())
        }.getOrNull()
        // Any status string not listed here keeps polling as Pending.
        return when (body?.status) {
            "succeeded" -> Status.Succeeded
            "canceled" -> Status.Canceled
            "unknown" -> Status.Unknown
            else -> Status.Pending
        }
    }

    @Serializable
    private data class LevelDto(val id: String, val amountKopecks: Long)

    @Serializable
    private data class CreateDto(val level: String, val email: String, val client: String)

    @Serializable
    private data class CreatedDto(val id: String, val confirmationUrl: String)

    @Serializable
    private data class StatusDto(val status: String)

    companion object {
        const val DEFAULT_URL = "https://api.app.example/support/v1"

        /**
         * Unknown keys are ignored, so extra server fields don't break decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Kopecks to a human ruble label, without float arithmetic. */
        fun rubles(kopecks: Long): String {
            val rub = kopecks / 100
            val kop = kopecks % 100
            // Kopecks are split with integer division, so no float rounding. 12345 gives "123,45
            // ₽", 1205 pads to "12,05 ₽", and 500 drops the fraction to "5 ₽".
            return if (kop == 0L) "$rub ₽" else "$rub,${kop.toString().padStart(2, '0')} ₽"
        }
    }
}
