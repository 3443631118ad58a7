package com.vellenix.downloader

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity through its real lifecycle, past the first-run message unless asked. */
fun launchController(firstRun: Boolean = false): ActivityController<MainActivity> {
    if (!firstRun) {
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("downloader_preferences", Context.MODE_PRIVATE)
            .edit().putBoolean("permission_message_shown", true).commit()
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun launchMainActivity(firstRun: Boolean = false): MainActivity = launchController(firstRun).get()

/** Lets the main looper's clock run along with real time until the condition holds, ten seconds at most. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in time")
}

/**
 * Plays the app's API at the address and key that assets/config.json names, with the JDK's HTTP
 * server (Robolectric's clock does not reach it).
 */
class TestApi {
    private val config = ConfigLoader.load(RuntimeEnvironment.getApplication())
    private var server: HttpServer? = null
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile var acceptedKey = config.apiKey
    @Volatile var file = ByteArray(256 * 1024) { it.toByte() }
    @Volatile var bytesPerTenthOfSecond = Int.MAX_VALUE

    fun start() {
        val base = config.apiBaseUrl.toHttpUrl()
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName(base.host), base.port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    fun shutdown() {
        server?.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path)
        val base = config.apiBaseUrl
        when {
            exchange.requestHeaders.getFirst("X-App-Key") != acceptedKey -> error(exchange, 401, "Chave da API inválida.")
            path == "/config.php" -> json(
                exchange,
                """{"app_name":"Loja Teste","welcome_text":"Bem-vindo à loja","primary_color":"#FFB800",
                "logo_url":"$base/logo.png"}"""
            )
            path == "/app.php" && exchange.requestURI.query == "code=ABC-1" -> json(
                exchange,
                """{"id":7,"code":"ABC-1","name":"Meu App","developer":"Vellenix","description":"",
                "size_mb":0.25,"size_bytes":${file.size},"icon_url":"","file_type":"apk",
                "can_install":true,"download_url":"$base/files/app.apk"}"""
            )
            path == "/files/app.apk" -> {
                exchange.sendResponseHeaders(200, file.size.toLong())
                for (offset in file.indices step minOf(bytesPerTenthOfSecond, file.size)) {
                    exchange.responseBody.write(file, offset, minOf(bytesPerTenthOfSecond, file.size - offset))
                    exchange.responseBody.flush()
                    if (bytesPerTenthOfSecond < file.size) Thread.sleep(100)
                }
            }
            else -> error(exchange, 404, "Código não encontrado.")
        }
    }

    private fun json(exchange: HttpExchange, data: String) = send(exchange, 200, """{"status":true,"data":$data}""")

    private fun error(exchange: HttpExchange, code: Int, message: String) =
        send(exchange, code, """{"status":false,"message":"$message"}""")

    private fun send(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
