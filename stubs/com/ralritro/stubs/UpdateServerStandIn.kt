// Test stand-in for the app's update server: serves the files of one folder (manifest.json, the APK) by GET.
package com.ralritro.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections

class UpdateServerStandIn(val root: File) : AutoCloseable {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): UpdateServerStandIn {
        server.createContext("/") { ex ->
            try {
                val path = ex.requestURI.path
                requests += path
                val base = root.canonicalFile
                val f = File(base, path.removePrefix("/")).canonicalFile
                if (ex.requestMethod == "GET" && f.isFile && f.toPath().startsWith(base.toPath())) {
                    val b = f.readBytes()
                    ex.sendResponseHeaders(200, if (b.isEmpty()) -1 else b.size.toLong())
                    ex.responseBody.write(b)
                } else ex.sendResponseHeaders(404, -1)
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)
}
