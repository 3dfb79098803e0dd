/*
 * Talks to a sync server over HTTP through Ktor: versioned binary records under /store/{id} and
 * pairing payloads under /pair/{id}. Versions travel as quoted numeric ETags; etag() builds the
 * conditional headers and version() parses the response ETag, so reads can skip unchanged data and
 * writes succeed only against the expected version. Expected statuses map to StoreRead variants or
 * null, and every other status throws SyncNetworkException. baseUrl is called on each request, so
 * a changed address applies from the next call.
 */
package com.mitafen.privera.core.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * HTTP-клиент транспорта.
 * Держит только сеть и разбор заголовков.
 */
class SyncApi(
    private val httpClient: HttpClient,
    private val baseUrl: () -> String,
) {
    suspend fun read(id: String, known: Long?): StoreRead {
        val response = httpClient.get("${baseUrl()}/store/$id") {
            // Sending the known version lets the server answer 304 instead of resending the body;
            // with known null, a 200 response always carries the data.
            if (known != null) header(HttpHeaders.IfNoneMatch, etag(known))
        }
        return when (response.status) {
            HttpStatusCode.OK ->
                StoreRead.Found(version = version(response), data = response.bodyAsBytes())
            HttpStatusCode.NotModified -> StoreRead.NotModified
            HttpStatusCode.NotFound -> StoreRead.Missing
            else -> throw SyncNetworkException("Чтение: ${response.status.value}")
        }
    }

    /** Возвращает новую версию или `null`, если запись не прошла условие. */
    suspend fun write(id: String, expected: Long?, data: ByteArray): Long? {
        val response = httpClient.put("${baseUrl()}/store/$id") {
            // A null expected means create-only: "*" makes the server reject the PUT with 412 if
            // any record exists. Otherwise If-Match lets it succeed only while the server still
            // holds that version; expected 7 is sent as "7".
            if (expected == null) header(HttpHeaders.IfNoneMatch, "*")
            else header(HttpHeaders.IfMatch, etag(expected))
            contentType(ContentType.Application.OctetStream)
            setBody(data)
        }
        return when (response.status) {
            // The 204 reply has no body, so the new version comes from its ETag. A missing ETag
            // throws rather than returning null, which stays reserved for a failed condition.
            HttpStatusCode.NoContent -> version(response)
            HttpStatusCode.PreconditionFailed -> null
            else -> throw SyncNetworkException("Запись: ${response.status.value}")
        }
    }

    suspend fun delete(id: String) {
        val response = httpClient.delete("${baseUrl()}/store/$id")
        // Only 204 counts as success, so a 404 for an absent record also throws.
        if (response.status != HttpStatusCode.NoContent) {
            throw SyncNetworkException("Удаление: ${response.status.value}")
        }
    }

    /** Непрозрачная пересылка ключа спаривания. */
    suspend fun putPair(id: String, data: ByteArray) {
        val response = httpClient.put("${baseUrl()}/pair/$id") {
            contentType(ContentType.Application.OctetStream)
            setBody(data)
        }
        if (response.status != HttpStatusCode.NoContent) {
            throw SyncNetworkException("Передача ключа: ${response.status.value}")
        }
    }

    /** Получает ключ спаривания или `null`, если его нет на сервере. */
    suspend fun takePair(id: String): ByteArray? {
        val response = httpClient.get("${baseUrl()}/pair/$id")
        return when (response.status) {
            HttpStatusCode.OK -> response.bodyAsBytes()
            HttpStatusCode.NotFound -> null
            else -> throw SyncNetworkException("Получение ключа: ${response.status.value}")
        }
    }

    private fun etag(version: Long) = "\"$version\""

    /**
     * Strips the surrounding quotes, so "12" yields 12. A value that still isn't a number, such as
     * W/"12", throws.
     */
    private fun version(response: HttpResponse): Long =
        response.headers[HttpHeaders.ETag]
            ?.trim('"')
            ?.toLongOrNull()
            ?: throw SyncNetworkException("Нет версии в ответе")

    companion object {
        const val DEFAULT_URL: String = "https://api.app.example/sync/v1"
    }
}
