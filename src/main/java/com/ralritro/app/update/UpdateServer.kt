package com.ralritro.app.update

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Server ažuriranja: manifest.json i app.apk pod istom osnovnom adresom.
 */
object UpdateServer {
    /** The base address is a setting (system property "ralritro.update.url"), ending in "/". */
    var baseUrl: String = System.getProperty("ralritro.update.url", "")

    /** The manifest's text. */
    fun fetch(): String = open("manifest.json").use { it.inputStream.readBytes().toString(Charsets.UTF_8) }

    /** Writes the APK to [file], reporting the bytes received so far; returns their count. */
    fun fetchTo(file: File, progress: (Long) -> Unit): Long = open("app.apk").use { conn ->
        var received = 0L
        conn.inputStream.use { input ->
            file.outputStream().use { out ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    received += n
                    progress(received)
                }
            }
        }
        received
    }

    private fun open(name: String): HttpURLConnection {
        if (baseUrl.isBlank()) throw IOException("Adresa servera ažuriranja nije podešena")
        val conn = URL(URL(baseUrl), name).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect()
            throw IOException("HTTP ${conn.responseCode} za $name")
        }
        return conn
    }

    private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T =
        try { block(this) } finally { disconnect() }
}
