// Stand-in for the TTNet network library: create(api) answers a Proxy whose calls run a GET on
// baseUrl + the @ei path with the @fa query parameters; the body is parsed by Gson.
package g.wrapper.baselib.ttnet

import com.google.gson.Gson
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class Retrofit(private val baseUrl: String) {
    fun create(api: Class<*>): Any = Proxy.newProxyInstance(api.classLoader, arrayOf(api)) { _, method, args ->
        val query = method.parameterAnnotations.indices.mapNotNull { i ->
            val name = method.parameterAnnotations[i].filterIsInstance<fa>().firstOrNull()?.a
            if (name == null || args[i] == null) null else name + "=" + URLEncoder.encode(args[i].toString(), "UTF-8")
        }
        val url = baseUrl.trimEnd('/') + method.getAnnotation(ei::class.java).a +
                if (query.isEmpty()) "" else query.joinToString("&", "?")
        cw<Any?>(url, (method.genericReturnType as ParameterizedType).actualTypeArguments[0])
    }
}

// a call: a() runs the request
class cw<T>(private val url: String, private val type: Type) {
    fun a(): SsResponse<T> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw java.io.IOException("HTTP ${connection.responseCode} for $url")
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            return SsResponse(Gson().fromJson<T>(text, type))
        } finally {
            connection.disconnect()
        }
    }
}

// a response: f() is the parsed body
class SsResponse<T>(private val body: T) {
    fun f(): T = body
}
