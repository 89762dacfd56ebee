package io.apis.ai.llm

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.HTTP")

/**
 * Ersetzt die rohe Rate-Limit-Meldung durch eine nutzerfreundliche: nachdem der
 * Neustart nicht mehr helfen konnte, soll die UI klar benennen, dass erneut
 * gesendet werden muss. Der Wartezeit-Wert bleibt erhalten.
 */
fun RateLimitException.forRetryExhausted(retries: Int): RateLimitException =
    RateLimitException(
        retryAfterSeconds,
        "API-Limit erreicht — automatischer Neustart fehlgeschlagen ($retries Versuche). " +
            "Bitte warte ${retryAfterSeconds}s und sende die Nachricht erneut."
    )

/**
 * Prüft, ob eine HTTP-Antwort ein 429 ist und wirft in diesem Fall eine
 * [RateLimitException] mit der verfügbaren Wartezeit
 * (in dieser Priorität):
 *   1. Retry-After-Header
 *   2. Provider-spezifische x-ratelimit-reset-Header
 *   3. "Try again in X seconds"-Snippet im Body
 *   4. 30s als finaler Fallback.
 */
suspend fun HttpResponse?.throwIfRateLimited() {
    // A null response counts as no rate limit, so callers can pass an optional response without
    // checking it first.
    if (this != null && status.value == 429) {
        val wait = parseRetryAfterSeconds(this)
        throw RateLimitException(
            wait ?: 30L,
            "API-Limit erreicht (429)." +
                if (wait != null) " Erneuter Versuch in ${wait}s." else ""
        )
    }
}

/**
 * Prüft, ob eine HTTP-Antwort ein Fehlerstatus ist und wirft in diesem Fall eine
 * [ApiHttpException] mit einer klaren Provider-Meldung. Der Antwort-Body wird
 * (zusammen mit dem Status) gekürzt ins Log geschrieben. Roher JSON-Body landet
 * nie in der Meldung — nur eine angehängte Provider-Zusammenfassung
 * ("…: <message>").
 * Jeder 2xx-Status gilt als Erfolg. Rate-Limit (429) wird
 * delegiert an [throwIfRateLimited].
 */
suspend fun HttpResponse?.throwIfHttpError() {
    if (this == null) return
    val code = status.value
    if (code in 200..299) return
    // A 429 is handed to the rate-limit path, so that callers see RateLimitException with a wait
    // time and not a generic HTTP error.
    if (code == 429) {
        throwIfRateLimited()
        return
    }
    // A body that cannot be read counts as empty, so the status-based message is still thrown.
    val rawBody = try { bodyAsText() } catch (_: Exception) { "" }
    throw httpErrorException(code, rawBody)
}

/**
 * Bildet einen HTTP-Fehlerstatus auf eine klare [ApiHttpException] ab.
 * Der rohe Body wird nur geloggt (head-truncated), nie als JSON in der Meldung gezeigt.
 */
fun httpErrorException(statusCode: Int, body: String): ApiHttpException {
    // Only the first 300 characters reach the log, so a large error page cannot flood it.
    val head = body.take(300).ifBlank { "<leer>" }
    log.warn("HTTP {} vom Provider, Antwort: {}", statusCode, head)

    val detail = providerErrorMessage(body)
    val suffix = detail?.let { ": $it" } ?: ""

    return when (statusCode) {
        401 -> ApiHttpException(401, "Nicht autorisiert (401) — bitte den API-Key für diesen Provider prüfen.$suffix")
        402 -> ApiHttpException(402, "Aktion erfordert ein kostenpflichtiges Abo (402) beim Provider.$suffix")
        403 -> ApiHttpException(403, "Zugriff verweigert (403) — der API-Key hat keine Berechtigung für diese Ressource.$suffix")
        404 -> ApiHttpException(404, "Endpoint nicht gefunden (404) — Base URL des Providers prüfen.$suffix")
        in 500..599 -> ApiHttpException(
            statusCode,
            "Serverfehler ($statusCode) beim Provider — bitte später erneut versuchen.$suffix"
        )
        else -> ApiHttpException(statusCode, "Provider-Fehler (HTTP $statusCode).$suffix")
    }
}

private fun providerErrorMessage(body: String): String? {
    if (body.isBlank()) return null
    return try {
        val element = Json.parseToJsonElement(body)
        extractErrorMessage(element)?.takeIf { it.isNotBlank() }?.let { msg ->
            if (msg.length > 160) msg.take(160) + "…" else msg
        }
    } catch (_: Exception) {
        null
    }
}

private fun extractErrorMessage(element: JsonElement): String? {
    // A bare JSON string or number as the body is taken as the message itself; arrays and null
    // give no message.
    if (element !is JsonObject) return (element as? JsonPrimitive)?.contentOrNull
    // Gängige Provider-Layouts:
    //   {"error":{"message":"..."}}, {"error":"..."}, {"message":"..."}
    val err = element["error"]
    // A nested error message wins over a top-level "message"; if neither is found the result is
    // null and the message gets no suffix.
    when (err) {
        is JsonObject -> err["message"]?.jsonPrimitive?.contentOrNull?.let { return it }
        is JsonPrimitive -> err.contentOrNull?.let { return it }
        else -> {}
    }
    return element["message"]?.jsonPrimitive?.contentOrNull
}

suspend fun parseRetryAfterSeconds(response: HttpResponse): Long? {
    // Standard header, z. B. "Retry-After: 2" oder "Retry-After: 1h30m"
    response.headers["Retry-After"]?.let { header ->
        parseDuration(header)?.let { return it }
    }
    // Provider-spezifische reset headers (Unix-Sekunden oder Duration-Strings)
    response.headers["x-ratelimit-reset"]?.toLongOrNull()?.let {
        val nowSec = System.currentTimeMillis() / 1000
        // This header is read as an absolute Unix timestamp in seconds; a reset time already past
        // still yields a wait of 1 second.
        return (it - nowSec).coerceAtLeast(1)
    }
    response.headers["x-ratelimit-reset-requests"]?.let { parseDuration(it)?.let { s -> return s } }
    response.headers["x-ratelimit-reset-tokens"]?.let   { parseDuration(it)?.let { s -> return s } }

    // Body-Fallback: "Try again in X seconds"-Snippet im Body
    val body = try { response.bodyAsText() } catch (_: Exception) { return null }
    // Matches English and German units in any case; only the first number followed by such a unit
    // counts, e.g. "try again in 20 seconds" gives 20.
    val regex = Regex("""(\d+)\s*(?:seconds?|sekunden)""", RegexOption.IGNORE_CASE)
    return regex.find(body)?.groupValues?.get(1)?.toLongOrNull()?.coerceAtLeast(1)
}

/**
 * Konvertiert Duration-Strings aus HTTP-Headern in Sekunden.
 *  parseDuration("2")       → 2
 *  parseDuration("6s")      → 6
 *  parseDuration("1h5m")    → 3900
 */
fun parseDuration(raw: String): Long? {
    val s = raw.trim()
    // A plain number such as "0" is clamped up to 1, so a numeric header never yields a zero wait.
    s.toLongOrNull()?.let { return it.coerceAtLeast(1) }
    // Units must appear in d, h, m, s order and only as whole numbers; "30m1h" or "1.5s" does not
    // match and yields null.
    val regex = Regex("""(?:(\d+)d)?(?:(\d+)h)?(?:(\d+)m)?(?:(\d+)s)?""")
    val match = regex.matchEntire(s) ?: return null
    val d = match.groupValues[1].toLongOrNull() ?: 0
    val h = match.groupValues[2].toLongOrNull() ?: 0
    val m = match.groupValues[3].toLongOrNull() ?: 0
    val sec = match.groupValues[4].toLongOrNull() ?: 0
    // An empty string matches the all-optional pattern; returning null here lets the caller fall
    // through to the next source instead of waiting zero seconds.
    if (d + h + m + sec == 0L) return null
    // Example: "1d2h" gives 86400 + 7200 = 93600 seconds.
    return (d * 86400 + h * 3600 + m * 60 + sec).coerceAtLeast(1)
}
