/*
 * Declares the backend REST endpoints as Retrofit suspend calls, plus one lazily built shared
 * client and a helper that turns relative media paths into absolute URLs. Each call returns a
 * Response, so non-2xx statuses come back as values for the caller to inspect, while transport
 * failures still throw. Pairing, authentication and ICE-config calls send no credentials. Screen
 * and heartbeat calls take the Authorization header as an explicit argument, so every caller must
 * pass the header on each call.
 */
package com.telrano.player.nativeplayer.api

import com.google.gson.JsonObject
import com.telrano.player.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

/** The backend's REST API (under /api/v1), at the server setting. */
interface ApiClient {
    @POST("api/v1/devices/pairing/request")
    suspend fun requestPairing(@Body req: PairingRequest): Response<PairingResponse>

    @GET("api/v1/devices/pairing/status/{code}")
    suspend fun pairingStatus(@Path("code") code: String): Response<PairingStatus>

    @POST("api/v1/devices/auth")
    suspend fun authenticate(@Body req: AuthRequest): Response<AuthResponse>

    /**
     * The authHeader string goes out as the Authorization header exactly as given, so any scheme
     * prefix must already be in it.
     */
    @GET("api/v1/screens/{screenUuid}/playlist")
    suspend fun playlist(
        @Path("screenUuid") screenUuid: String,
        @Header("Authorization") authHeader: String,
    ): Response<PlaylistResponse>

    @POST("api/v1/devices/heartbeat")
    suspend fun heartbeat(
        @Body req: HeartbeatRequest,
        @Header("Authorization") authHeader: String,
    ): Response<HeartbeatResponse>

    @GET("api/v1/screens/{screenUuid}/hashes")
    suspend fun hashes(
        @Path("screenUuid") screenUuid: String,
        @Header("Authorization") authHeader: String,
    ): Response<HashesResponse>

    @POST("api/v1/screens/{screenUuid}/commands/{commandId}/ack")
    suspend fun acknowledgeCommand(
        @Path("screenUuid") screenUuid: String,
        @Path("commandId") commandId: String,
        @Body req: AckCommandRequest,
        @Header("Authorization") authHeader: String,
    ): Response<Unit>

    /**
     * The body is a raw Gson JsonObject serialized as is, so nothing here checks its shape.
     */
    @POST("api/v1/screens/{screenUuid}/capabilities")
    suspend fun reportCapabilities(
        @Path("screenUuid") screenUuid: String,
        @Body deviceInfo: JsonObject,
        @Header("Authorization") authHeader: String,
    ): Response<Unit>

    @GET("api/v1/streaming/ice-config")
    suspend fun iceConfig(): Response<IceConfigResponse>

    companion object {
        private val baseUrl = BuildConfig.SERVER_URL.trimEnd('/') + "/"

        // The client is built on first access and shared from then on; Kotlin's lazy is
        // synchronized by default, so concurrent first calls still build only one client.
        val instance: ApiClient by lazy {
            // Connecting may take 10 s and each read 20 s; Gson converts request and response
            // bodies to and from the model classes.
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(
                    OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiClient::class.java)
        }

        /** [url] as is when absolute, else resolved against the server (CDN paths such as /media/x). */
        fun absoluteUrl(url: String): String = baseUrl.toHttpUrl().resolve(url)?.toString() ?: url
    }
}
