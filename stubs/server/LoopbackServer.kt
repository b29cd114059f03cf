// Stand-in for the SDK's settings server and a download host, on loopback: serves a folder's files
// (with Range) and answers GET /service/settings/v3/ with the folder's settings.json, 404 when absent.
// Run by hand: LoopbackServer.main(arrayOf(port, folder)); tests start it in-process on port 0.
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class LoopbackServer(private val folder: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val requests = CopyOnWriteArrayList<String>()   // "path range" of every request
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val range = exchange.requestHeaders.getFirst("Range")
            requests.add("$path $range")
            val file = if (path == "/service/settings/v3/") File(folder, "settings.json") else File(folder, path)
            exchange.use {
                if (!file.isFile) {
                    it.sendResponseHeaders(404, -1)
                    return@use
                }
                val start = range?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0
                if (start > 0) {
                    it.responseHeaders.add("Content-Range", "bytes $start-${file.length() - 1}/${file.length()}")
                }
                it.sendResponseHeaders(if (start > 0) 206 else 200, file.length() - start)
                file.inputStream().use { input ->
                    input.skip(start)
                    input.copyTo(it.responseBody)
                }
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LoopbackServer(File(args[1]), args[0].toInt())
            println("serving ${args[1]} at ${server.url}")
        }
    }
}
