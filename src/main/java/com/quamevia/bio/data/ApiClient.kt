/*
 * Sends the app's data to a backend over HTTP and reads back an overview, with every call
 * appending a fixed path to the caller's base URL. The work runs on the IO dispatcher, and any
 * exception, including a non-2xx status, is returned as a failed Result instead of being thrown.
 * Each POST method serializes its body object to JSON and passes the string to postJson.
 * fetchOverview is the only call that decodes a response.
 */
package com.quamevia.bio.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Single long-lived OkHttpClient + Json instance shared by all calls.
 */
object ApiClient {
    /**
     * ignoreUnknownKeys lets the server add response fields without breaking decoding;
     * encodeDefaults sends properties even when they hold their default values.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * A call that exceeds the 10 s connect or 20 s read limit throws inside runCatching and so
     * becomes a failed Result.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val JSON_MIME = "application/json; charset=utf-8".toMediaType()

    suspend fun fetchOverview(baseUrl: String): Result<OverviewResponseDto> = withContext(Dispatchers.IO) {
        runCatching {
            // The path is joined by plain concatenation, so a base URL ending in "/" produces
            // "//api/overview".
            val req = Request.Builder().url("$baseUrl/api/overview").get().build()
            // use closes the response on every path, including when error throws.
            client.newCall(req).execute().use { resp ->
                val body = resp.body.string()
                // The body is read before this check so a status such as 404 yields a failure
                // message like "HTTP 404: <server text>".
                if (!resp.isSuccessful) error("HTTP ${resp.code}: $body")
                json.decodeFromString(OverviewResponseDto.serializer(), body)
            }
        }
    }

    suspend fun ingestHealthConnect(baseUrl: String, payload: HealthConnectIngestPayload): Result<Unit> =
        postJson("$baseUrl/api/ingest/health-connect", json.encodeToString(HealthConnectIngestPayload.serializer(), payload))

    suspend fun postJournal(baseUrl: String, tags: List<String>): Result<Unit> =
        postJson("$baseUrl/api/journal",
            json.encodeToString(JournalPostBody.serializer(), JournalPostBody(tags)))

    suspend fun postCheckin(baseUrl: String, pain: Int, weightKg: Double?): Result<Unit> =
        postJson("$baseUrl/api/runcoach/checkin",
            json.encodeToString(CheckinPostBody.serializer(), CheckinPostBody(pain, weightKg)))

    suspend fun postStrength(baseUrl: String, ex: String, sets: Int, reps: Int, loadKg: Double): Result<Unit> =
        postJson("$baseUrl/api/strength",
            json.encodeToString(StrengthPostBody.serializer(), StrengthPostBody(ex, sets, reps, loadKg)))

    suspend fun postWorkout(baseUrl: String, body: WorkoutPostBody): Result<Unit> =
        postJson("$baseUrl/api/workouts",
            json.encodeToString(WorkoutPostBody.serializer(), body))

    suspend fun postWeight(baseUrl: String, weightKg: Double): Result<Unit> =
        postJson("$baseUrl/api/weight",
            json.encodeToString(WeightPostBody.serializer(), WeightPostBody(weightKg)))

    /**
     * Success yields Unit and ignores the response body, which is read only to build the error
     * message.
     */
    private suspend fun postJson(url: String, jsonStr: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(url).post(jsonStr.toRequestBody(JSON_MIME)).build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val body = resp.body.string()
                    error("HTTP ${resp.code}: $body")
                }
            }
        }
    }
}
