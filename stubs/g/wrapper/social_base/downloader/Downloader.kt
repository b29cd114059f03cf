// Stand-in for the downloader engine (social_base downloader), which no registry serves: real HTTP
// downloads with HttpURLConnection on one executor, tasks kept in memory by id. Each task writes to
// a temp file that is renamed when done; pause and resume use HTTP Range; errors carry the engine's codes.
package g.wrapper.social_base.downloader

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

interface JsonSettingsSupplier {
    fun getSettings(): JSONObject
}

// asked by the engine for the free space before a transfer
interface DownloaderCallback {
    fun getAvailableSpace(): Long
}

// asked before each task starts; true keeps the task from running
interface DownloaderInterceptor {
    fun intercept(info: dp): Boolean
}

class DownloaderConfigBuilder(val context: Context?) {
    internal var callback: DownloaderCallback? = null
    internal var interceptor: DownloaderInterceptor? = null

    fun setCallback(callback: DownloaderCallback) = apply { this.callback = callback }
    fun setInterceptor(interceptor: DownloaderInterceptor) = apply { this.interceptor = interceptor }
}

class DownloaderCore private constructor() {
    fun generateId(key: String?, dir: String?): Int = "$key|$dir".hashCode()

    companion object {
        private val core = DownloaderCore()
        internal var config: DownloaderConfigBuilder? = null

        fun init(builder: DownloaderConfigBuilder) {
            config = builder
        }

        fun forContext(context: Context?) = core
    }
}

object Downloader {
    // core = max; like Android's, setCorePoolSize raises the maximum first
    private val executor = object : ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, LinkedBlockingQueue()) {
        // The JDK's ThreadPoolExecutor.setCorePoolSize throws IllegalArgumentException when the
        // core size exceeds the maximum; this override raises the maximum first, so core sizes
        // above 5 are accepted.
        override fun setCorePoolSize(corePoolSize: Int) {
            if (corePoolSize > maximumPoolSize) maximumPoolSize = corePoolSize
            super.setCorePoolSize(corePoolSize)
        }
    }
    internal var settings: JsonSettingsSupplier? = null

    fun setSettingsSupplier(supplier: JsonSettingsSupplier) {
        settings = supplier
    }

    fun getExecutor(): ExecutorService = executor
}

// global settings and per-task extras
object ev {
    private val extras = ConcurrentHashMap<Int, JSONObject>()

    fun b(): JSONObject = Downloader.settings?.getSettings() ?: JSONObject()

    fun a(id: Int, json: JSONObject) {
        extras[id] = json
    }
}

// an error: a() code, b() message
open class cm(private val code: Int, private val msg: String?) : Exception(msg) {
    fun a() = code
    fun b() = msg
}

// an HTTP error: c() the HTTP status
class co(code: Int, msg: String?, private val httpStatus: Int) : cm(code, msg) {
    fun c() = httpStatus
}

object fj {
    private val NETWORK_ERRORS = setOf(1047, 1048, 1049, 1055, 1056)

    fun i(e: cm) = e is co || e.a() in NETWORK_ERRORS
}

// a task's listener
open class ag {
    open fun c(entity: dp) {}
    open fun d(entity: dp) {}
    open fun e(entity: dp?) {}
    open fun f(entity: dp) {}
    open fun g(entity: dp?) {}
    open fun a(entity: dp, e: cm) {}
}

// a task's info. Status: 1 queued, 4 downloading, -1 failed, -2 paused, -3 done, -4 canceled
class dp internal constructor(private val id: Int, internal val spec: TaskBuilder) {
    @Volatile internal var status = 1
    @Volatile internal var urlInUse = spec.url
    @Volatile internal var done = 0L
    @Volatile internal var total = 0L
    @Volatile internal var error: cm? = null
    internal var run = 0    // bumped by every start and stop: a run whose number is gone stops writing

    fun i() = id
    fun j() = spec.name
    fun l() = spec.url
    fun V() = urlInUse
    fun m() = spec.dir
    fun t() = status
    fun av() = done
    fun ax() = total
    fun bD() = error
    fun be() = status == 1 || status == 4
    fun d(onlyWifi: Boolean) {
        spec.onlyWifi = onlyWifi
    }
}

class TaskBuilder internal constructor(internal val context: Context) {
    internal var url = ""
    internal var key: String? = null
    internal var backupUrls: List<String> = emptyList()
    internal var name = ""
    internal var dir = ""
    internal var md5: String? = null
    internal var progressInterval = 0
    internal var retryCount = 0
    @Volatile internal var listener: ag? = null
    internal var expectLength = 0L
    @Volatile internal var onlyWifi = false
    @Volatile internal var throttle = 0L
    internal var extras = JSONObject()

    fun c(url: String) { this.url = url }
    fun l(key: String?) { this.key = key }
    fun b(urls: List<String>?) { backupUrls = urls.orEmpty() }
    fun a(name: String?) { this.name = name.orEmpty() }
    fun d(dir: String) { this.dir = dir }
    fun i(md5: String) { this.md5 = md5 }
    fun e(minMillis: Int) { progressInterval = minMillis }
    fun b(retries: Int) { retryCount = retries }
    fun a(listener: ag) { this.listener = listener }
    fun m(tag: String) {}
    fun s(flag: Boolean) {}
    fun a(length: Long) { expectLength = length }
    fun b(onlyWifi: Boolean) { this.onlyWifi = onlyWifi }
    fun b(bytesPerSecond: Long) { throttle = bytesPerSecond }
    fun a(extras: JSONObject) { this.extras = extras }

    fun n() {
        val id = DownloaderCore.forContext(context).generateId(key?.ifEmpty { null } ?: url, dir)
        bx.engine.submit(dp(id, this).also { bx.engine.tasks[id] = it })
    }
}

class bx private constructor() {
    internal val tasks = ConcurrentHashMap<Int, dp>()

    fun i(id: Int): dp? = tasks[id]

    // finished, but the file is gone
    fun a(info: dp) = info.status == -3 && !target(info).exists()

    fun d(id: Int) = tasks[id]?.status in setOf(-1, -2, -4)

    // resume from the bytes on disk
    fun c(id: Int) {
        tasks[id]?.let { submit(it) }
    }

    // restart from 0
    fun e(id: Int) {
        val info = tasks[id] ?: return
        synchronized(info) { temp(info).delete() }
        submit(info)
    }

    // pause
    fun a(id: Int) {
        val info = tasks[id] ?: return
        if (update(info, null) { if (be()) status = -2 }) info.spec.listener?.e(info)
    }

    // cancel
    fun a(id: Int, deleteFile: Boolean) {
        val info = tasks[id] ?: return
        update(info, null) {
            status = -4
            if (deleteFile) {
                temp(this).delete()
                target(this).delete()
            }
        }
        info.spec.listener?.g(info)
    }

    fun a(id: Int, bytesPerSecond: Long) {
        tasks[id]?.spec?.throttle = bytesPerSecond
    }

    fun a(id: Int, listener: ag, flag: Boolean) {
        tasks[id]?.spec?.listener = listener
    }

    private fun target(info: dp) = File(info.spec.dir, info.spec.name)

    private fun temp(info: dp) = File(info.spec.dir, info.spec.name + ".tmp")

    // runs block under the task's lock when the run is still current (any run: null), ending that run
    // when block changes the status; false when nothing was changed
    private inline fun update(info: dp, run: Int?, block: dp.() -> Unit): Boolean = synchronized(info) {
        if (run != null && run != info.run) return false
        val status = info.status
        info.block()
        if (info.status != status) info.run++
        run != null || info.status != status
    }

    internal fun submit(info: dp) {
        val run = synchronized(info) {
            info.status = 1
            info.error = null
            ++info.run
        }
        Downloader.getExecutor().execute { work(info, run) }
    }

    private fun work(info: dp, queued: Int) {
        if (DownloaderCore.config?.interceptor?.intercept(info) == true) {
            update(info, queued) { status = -4 }
            return
        }
        if (!update(info, queued) { status = 4; done = temp(this).length() }) return
        val run = queued + 1    // the change to 4 ended the queued run
        info.spec.listener?.c(info)
        try {
            val network = (info.spec.context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager).activeNetworkInfo
            if (network == null || !network.isConnected) throw cm(1049, "network not available")
            if (info.spec.onlyWifi && network.type != ConnectivityManager.TYPE_WIFI) throw cm(1013, "only wifi")
            var last: cm? = null
            for (url in listOf(info.spec.url) + info.spec.backupUrls) {
                for (attempt in 0..info.spec.retryCount) {
                    try {
                        return fetch(info, run, url)
                    } catch (e: cm) {
                        if (!fj.i(e)) throw e
                        last = e
                    }
                }
            }
            throw last!!
        } catch (e: cm) {
            if (update(info, run) { status = -1; error = e }) info.spec.listener?.a(info, e)
        }
    }

    private fun fetch(info: dp, run: Int, url: String) {
        val spec = info.spec
        info.urlInUse = url
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw cm(1062, "invalid url: $url")
        }
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            val temp = temp(info)
            val offset = temp.length()
            if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
            val code = network { connection.responseCode }
            if (code == 403) throw cm(1047, "http 403")
            if (code >= 400) throw co(1004, "http $code", code)
            val start = if (code == 206) offset else 0
            val length = connection.contentLengthLong
            val total = if (length < 0) -1 else start + length
            if (spec.extras.optInt("force_check_file_length") == 1 && spec.expectLength > 0 && total != spec.expectLength) {
                throw cm(1070, "file length $total, expected ${spec.expectLength}")
            }
            val space = DownloaderCore.config?.callback?.getAvailableSpace() ?: Long.MAX_VALUE
            if (length > space) throw cm(1006, "insufficient space: $space")
            if (!update(info, run) { this.total = maxOf(total, 0); done = start }) return
            val out = local { File(spec.dir).mkdirs(); FileOutputStream(temp, start > 0) }
            out.use {
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    var lastProgress = 0L
                    while (true) {
                        val limit = spec.throttle
                        val n = network { input.read(buffer, 0, if (limit in 1 until buffer.size) limit.toInt() else buffer.size) }
                        if (n < 0) break
                        if (!update(info, run) { local { out.write(buffer, 0, n) }; done += n }) return
                        if (System.currentTimeMillis() - lastProgress >= spec.progressInterval) {
                            lastProgress = System.currentTimeMillis()
                            spec.listener?.d(info)
                        }
                        if (limit > 0) Thread.sleep(n * 1000L / limit)
                    }
                }
            }
            if (total >= 0 && info.done != total) throw cm(1027, "got ${info.done} of $total bytes")
            spec.md5?.let { md5 ->
                val digest = MessageDigest.getInstance("MD5")
                local { temp.forEachBlock { bytes, count -> digest.update(bytes, 0, count) } }
                if (!md5.equals(BigInteger(1, digest.digest()).toString(16).padStart(32, '0'), true)) {
                    temp.delete()
                    throw cm(1034, "md5 mismatch")
                }
            }
            if (!update(info, run) {
                    if (!temp.renameTo(target(info))) throw cm(1001, "rename failed")
                    this.total = done
                    status = -3
                }) return
            spec.listener?.f(info)
        } finally {
            connection.disconnect()
        }
    }

    private inline fun <T> network(block: () -> T): T = try {
        block()
    } catch (e: IOException) {
        throw when (e) {
            is UnknownHostException -> cm(1055, e.toString())
            is SocketTimeoutException -> cm(1048, e.toString())
            else -> cm(1056, e.toString())
        }
    }

    private inline fun <T> local(block: () -> T): T = try {
        block()
    } catch (e: IOException) {
        throw cm(1001, e.toString())
    }

    companion object {
        internal val engine = bx()

        fun a(context: Context): bx = engine

        fun b(context: Context) = TaskBuilder(context)
    }
}
