/*
 * Talks to a configured HTTP API in three ways: it fetches app branding settings, looks up an app
 * by code, and streams the app's file to disk with progress. Every request is built by
 * requestBuilder, which attaches a JSON Accept header, the X-App-Key header and a fixed user
 * agent. The shared client's network interceptor drops that key whenever a request leaves the
 * API's scheme, host and port. The two JSON calls go through enqueueJson, which unwraps a
 * status/data envelope, while download handles its binary response itself. All work is
 * asynchronous, so callbacks run on OkHttp's threads, and each method returns the Call so it can
 * be cancelled.
 */
package com.vellenix.downloader

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class ApiClient(private val config: LocalApiConfig) {
    /**
     * One client is shared by every call. The five-minute read timeout bounds each wait for more
     * data, not the whole transfer, so long downloads are allowed.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addNetworkInterceptor { chain ->
            val request = chain.request()
            // As a network interceptor this runs for every hop, including followed redirects, so a
            // redirect away from the API origin arrives without the key. Requests carrying no key
            // pass through unchanged.
            if (request.header("X-App-Key") != null && !isApiOrigin(request.url)) {
                chain.proceed(request.newBuilder().removeHeader("X-App-Key").build())
            } else {
                chain.proceed(request)
            }
        }
        .build()

    /**
     * Only the scheme prefix of the base URL is checked here.
     */
    fun isConfigured(): Boolean {
        return config.apiBaseUrl.startsWith("http://") || config.apiBaseUrl.startsWith("https://")
    }

    fun loadRemoteConfig(
        onSuccess: (RemoteAppConfig) -> Unit,
        onError: (String) -> Unit
    ): Call? {
        // When the API is not configured, this reports through onError synchronously and returns
        // null, so callers must handle a null Call.
        if (!isConfigured()) {
            onError("Configure a URL da API no arquivo config.json")
            return null
        }
        val request = requestBuilder("${config.apiBaseUrl}/config.php")
            .get()
            .build()

        // Missing fields fall back to built-in defaults, so a data object of {} still yields a
        // complete RemoteAppConfig.
        return enqueueJson(request, onError) { data ->
            onSuccess(
                RemoteAppConfig(
                    appName = data.optString("app_name", "Downloader"),
                    welcomeText = data.optString("welcome_text", "Digite o código do aplicativo para baixar"),
                    primaryColor = data.optString("primary_color", "#FFB800"),
                    logoUrl = data.optString("logo_url", "")
                )
            )
        }
    }

    fun lookupApp(
        code: String,
        onSuccess: (AppInfo) -> Unit,
        onError: (String) -> Unit
    ): Call? {
        if (!isConfigured()) {
            onError("A API ainda não foi configurada neste aplicativo.")
            return null
        }
        // Trimming and upper-casing with the root locale turn " abc1 " into ABC1 whatever the
        // device language. The result is then URL-encoded for the query string.
        val normalized = code.trim().uppercase(Locale.ROOT)
        val encoded = URLEncoder.encode(normalized, "UTF-8")
        val request = requestBuilder("${config.apiBaseUrl}/app.php?code=$encoded")
            .get()
            .build()

        // optLong("id") yields 0 when the field is absent. file_type is lower-cased, so "APK" and
        // "apk" compare equal.
        return enqueueJson(request, onError) { data ->
            onSuccess(
                AppInfo(
                    id = data.optLong("id"),
                    code = data.optString("code"),
                    name = data.optString("name", "Aplicativo"),
                    developer = data.optString("developer", ""),
                    description = data.optString("description", ""),
                    sizeMb = data.optDouble("size_mb", 0.0),
                    sizeBytes = data.optLong("size_bytes", 0L),
                    iconUrl = data.optString("icon_url", ""),
                    fileType = data.optString("file_type", "apk").lowercase(Locale.ROOT),
                    canInstall = data.optBoolean("can_install", false),
                    downloadUrl = data.optString("download_url", "")
                )
            )
        }
    }

    fun download(
        app: AppInfo,
        destination: File,
        onProgress: (downloadedBytes: Long, totalBytes: Long, percent: Int) -> Unit,
        onSuccess: (File) -> Unit,
        onError: (String) -> Unit
    ): Call {
        // The download URL from lookupApp is used as given; if it points outside the API origin,
        // the interceptor removes the key. The second Accept header replaces the JSON one.
        val request = requestBuilder(app.downloadUrl)
            .header("Accept", "application/octet-stream")
            .get()
            .build()

        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Any partial file is removed. A cancelled call also ends up here and gets its own
                // message.
                destination.delete()
                onError(if (call.isCanceled()) "Download cancelado." else e.message ?: "Falha durante o download.")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every return path, which releases the connection.
                response.use {
                    if (!response.isSuccessful) {
                        destination.delete()
                        onError(readApiError(response))
                        return
                    }

                    val responseBody = response.body
                    if (responseBody == null) {
                        destination.delete()
                        onError("O servidor retornou um arquivo vazio.")
                        return
                    }

                    // contentLength is -1 when the server sends no length, so the size from
                    // lookupApp is used instead. If both are unknown, percent stays 0 until the
                    // final report.
                    val totalBytes = responseBody.contentLength().takeIf { it > 0L } ?: app.sizeBytes
                    try {
                        destination.parentFile?.mkdirs()
                        responseBody.byteStream().use { input ->
                            FileOutputStream(destination, false).use { output ->
                                val buffer = ByteArray(32 * 1024)
                                var downloaded = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    // Checking after each read lets cancel() stop the loop
                                    // promptly. The thrown IOException lands in the catch below,
                                    // which deletes the partial file.
                                    if (call.isCanceled()) throw IOException("Download cancelado.")
                                    if (read == 0) continue
                                    output.write(buffer, 0, read)
                                    downloaded += read
                                    // For example, 524,288 of 2,097,152 bytes gives 25. coerceIn
                                    // caps the value at 100 when the stream is longer than the
                                    // expected size.
                                    val percent = if (totalBytes > 0L) {
                                        ((downloaded * 100L) / totalBytes).toInt().coerceIn(0, 100)
                                    } else {
                                        0
                                    }
                                    onProgress(downloaded, totalBytes, percent)
                                }
                                output.flush()
                            }
                        }
                        // A missing or empty file counts as a failure even after a successful
                        // response.
                        if (destination.isFile && destination.length() > 0L) {
                            // The closing report forces 100 percent. When no total is known, it
                            // uses the file length as the total.
                            onProgress(destination.length(), totalBytes.takeIf { it > 0L } ?: destination.length(), 100)
                            onSuccess(destination)
                        } else {
                            destination.delete()
                            onError("O arquivo baixado ficou vazio.")
                        }
                    } catch (e: Exception) {
                        destination.delete()
                        onError(e.message ?: "Não foi possível salvar o arquivo.")
                    }
                }
            }
        })
        return call
    }

    /**
     * header() replaces any earlier value rather than appending, which is what lets download
     * override Accept.
     */
    private fun requestBuilder(url: String): Request.Builder {
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-App-Key", config.apiKey)
            .header("User-Agent", "LojaDownloader/1.2 Android")
    }

    /**
     * Scheme, host and port must match exactly. If the base URL does not parse, every URL counts
     * as foreign and the key is always stripped.
     */
    private fun isApiOrigin(url: HttpUrl): Boolean {
        val base = config.apiBaseUrl.toHttpUrlOrNull() ?: return false
        return url.scheme == base.scheme && url.host == base.host && url.port == base.port
    }

    private fun enqueueJson(
        request: Request,
        onError: (String) -> Unit,
        onSuccess: (JSONObject) -> Unit
    ): Call {
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError(e.message ?: "Não foi possível conectar ao servidor.")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = response.body?.string().orEmpty()
                    val json = runCatching { JSONObject(body) }.getOrNull()
                    // Success needs all three of an HTTP 2xx, a parsable JSON body and status
                    // true. Otherwise the server's message field is preferred, falling back to a
                    // generic text with the HTTP code.
                    if (!response.isSuccessful || json == null || !json.optBoolean("status", false)) {
                        val message = json?.optString("message").orEmpty().ifBlank {
                            "Resposta inválida do servidor (${response.code})."
                        }
                        onError(message)
                        return
                    }
                    // The payload must be a JSON object under data; a missing field or an array
                    // under data is reported as an error.
                    val data = json.optJSONObject("data")
                    if (data == null) {
                        onError("A resposta do servidor não contém os dados esperados.")
                    } else {
                        onSuccess(data)
                    }
                }
            }
        })
        return call
    }

    /**
     * The error body is read as JSON for its message field. A body that is not JSON falls into the
     * catch and yields the generic text with the status code.
     */
    private fun readApiError(response: Response): String {
        return try {
            val body = response.body?.string().orEmpty()
            val json = JSONObject(body)
            json.optString("message").ifBlank { "O servidor recusou o download (${response.code})." }
        } catch (_: Exception) {
            "O servidor recusou o download (${response.code})."
        }
    }
}
