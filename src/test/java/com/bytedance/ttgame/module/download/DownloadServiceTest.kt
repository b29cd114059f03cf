package com.bytedance.ttgame.module.download

import android.app.Application
import app.optional.download.DownloadHelper
import app.optional.download.DownloadSettingsProvider
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.HostSdk
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ThreadPoolExecutor
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import g.wrapper.social_base.downloader.Downloader
import g.wrapper.social_base.downloader.ev
import server.LoopbackServer

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private lateinit var app: Application
    private lateinit var host: HostSdk
    /**
     * The stub registry keeps the first instance it finds, so every test works on the same service
     * object.
     */
    private val service = ModuleManager.getService(IDownloadService::class.java) as DownloadService

    class Recorder : IDownloadListener {
        val events = java.util.concurrent.CopyOnWriteArrayList<String>()
        /**
         * Holds the size from the latest onStart; after a resume, that is the byte count already
         * on disk.
         */
        @Volatile var downloadedAtStart = -1L
        override fun onStart(info: DownloadStatusInfo) { downloadedAtStart = info.downloadedSize; events.add("start") }
        override fun onProgress(info: DownloadStatusInfo) { events.add("progress") }
        override fun onPause(info: DownloadStatusInfo) { events.add("pause") }
        override fun onSuccess(info: DownloadStatusInfo) { events.add("success") }
        override fun onFailed(info: DownloadStatusInfo) { events.add("failed:${info.errorMsg}") }
        override fun onDelete(info: DownloadStatusInfo) { events.add("delete") }
        fun await(event: String) = waitUntil { event in events }
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        host = HostSdk(app, SdkConfig("1", app.packageName)).register()
        // Set before init because the host constants read this property on each access; it also
        // undoes the change settingsProviderFailsWhenTheServerDoes makes.
        System.setProperty("gsdk.server.url", server.url)
        initSettled { service.initDownloadMonitor(app, host.sdkConfig) }
    }

    // init fetches the settings on a thread of its own: wait until they are applied
    private fun initSettled(init: () -> Unit) {
        // Taken before init so the wait can tell newly applied settings from the earlier object; 3
        // is the limit settings.json serves.
        val settings = ev.b()
        init()
        waitUntil { ev.b() !== settings && service.getDownlodingTaskCountMax() == 3 }
    }

    private fun config(name: String, throttle: Long = 0) =
        DownloadConfig.Builder(app, "${server.url}/$name").build().apply { throttleNetSpeed = throttle }

    private fun target(name: String) = File(DownloadHelper.getDownloadDir(app), name)

    private fun download(name: String, throttle: Long = 0) =
        Recorder().also { service.startDownload(config(name, throttle), it) }

    @Test
    fun startDownloadLandsTheFileWholeAndReportsSuccess() {
        val recorder = download("a.bin")
        recorder.await("success")
        assertEquals(listOf("start", "progress", "success"), recorder.events)
        // The bytes are random each run, so only a comparison with the served copy proves the file
        // arrived whole.
        assertArrayEquals(File(folder, "a.bin").readBytes(), target("a.bin").readBytes())
        assertTrue(host.events.any { it.second!!.getJSONObject("category").getInt("status") == 0 })
    }

    @Test
    fun failedDownloadReportsTheMappedError() {
        download("missing.bin").await("failed:error_http_404")
        // Failure details sit in a nested extra object and are found here by the engine's HTTP
        // error code 1004.
        val failure = host.events.map { it.second!!.getJSONObject("extra").getJSONObject("extra") }
            .first { it.optInt("error_code") == 1004 }
        assertEquals("${server.url}/missing.bin", failure.getString("url"))
        val invalid = Recorder()
        // The unknown scheme makes URL construction fail in the engine with code 1062 before any
        // request is sent.
        service.startDownload(DownloadConfig.Builder(app, "htp://bad/b.bin").build(), invalid)
        invalid.await("failed:error_url_invalid")
    }

    @Test
    fun pausedDownloadResumesFromWhereItStopped() {
        val url = "${server.url}/p.bin"
        // At 16 KB/s the engine sleeps 500 ms after each 8 KB read, so the 32 KB file takes about
        // 2 s, which leaves time to pause.
        val recorder = download("p.bin", 16 * 1024)
        recorder.await("progress")
        service.pauseDownload(url)
        recorder.await("pause")
        val paused = service.queryDownloadInfo(url)!!
        // 4 is the public paused status, mapped from the engine's -2.
        assertEquals(4, paused.status)
        assertTrue(paused.downloadedSize in 1 until paused.totalSize)
        service.setThrottleNetSpeed(url, 0)
        service.resumeDownload(url)
        recorder.await("success")
        assertTrue(recorder.downloadedAtStart > 0)
        // The server logs each request as path and Range; the resumed request must start where the
        // second start counted.
        assertTrue(server.requests.contains("/p.bin bytes=${recorder.downloadedAtStart}-"))
        assertArrayEquals(File(folder, "p.bin").readBytes(), target("p.bin").readBytes())
    }

    @Test
    fun deleteDownloadRemovesTheFile() {
        val recorder = download("d.bin")
        recorder.await("success")
        service.deleteDownload("${server.url}/d.bin")
        recorder.await("delete")
        assertFalse(target("d.bin").exists())
        // Deleting a finished task leaves it in the engine's table as canceled, so the query gives
        // status 5, not null.
        assertEquals(5, service.queryDownloadInfo("${server.url}/d.bin")!!.status)
    }

    @Test
    fun queryDownloadInfoTellsTheState() {
        val url = "${server.url}/q.bin"
        assertNull(service.queryDownloadInfo(url))
        download("q.bin").await("success")
        val size = File(folder, "q.bin").length()
        // 2 is the public done status; both sizes equal the served file's length.
        assertEquals(com.bytedance.ttgame.module.download.api.DownloadData(url, 2, "q.bin", size, size),
            service.queryDownloadInfo(url))
    }

    @Test
    fun downloadsAtOnceAreClampedAndLimited() {
        service.setDownlodingTaskCountMax(50)
        assertEquals(20, service.getDownlodingTaskCountMax())
        service.setDownlodingTaskCountMax(0)
        assertEquals(1, service.getDownlodingTaskCountMax())
        // Waits until earlier threads leave, so the second download has to queue behind the first.
        waitUntil { (Downloader.getExecutor() as ThreadPoolExecutor).poolSize <= 1 }   // idle threads leave
        val first = download("c1.bin", 32 * 1024)
        val second = download("c2.bin", 32 * 1024)
        first.await("progress")
        assertEquals(0, service.queryDownloadInfo("${server.url}/c2.bin")!!.status)
        second.await("success")
        assertTrue(first.events.contains("success"))
        // Restores 3, the limit the shared service has in the other tests.
        service.setDownlodingTaskCountMax(3)
    }

    @Test
    fun throttleChangesTheSpeedOfARunningDownload() {
        val url = "${server.url}/t.bin"
        val recorder = download("t.bin", 16 * 1024)
        recorder.await("progress")
        val limit = 64 * 1024L
        val from = service.queryDownloadInfo(url)!!.downloadedSize
        val started = System.nanoTime()
        // 64 KB/s means a 125 ms sleep per 8 KB read; a read already sleeping at the old rate is
        // why the band below is loose.
        service.setThrottleNetSpeed(url, limit)
        recorder.await("success")
        val rate = (File(folder, "t.bin").length() - from) * 1e9 / (System.nanoTime() - started)
        assertTrue("rate $rate", rate / limit in 0.5..1.25)
    }

    @Test
    fun obtainedTaskFailsOnlyOnWifiAndRestarts() {
        val task = service.obtainDownloadTask(config("w.bin"))
        val recorder = Recorder()
        task.setOnlyWifi(true)
        task.subscribe(recorder)
        task.start()
        // Robolectric's default active network is a connected mobile one, so the only-Wi-Fi check
        // fails.
        recorder.await("failed:error_only_wifi")
        task.setOnlyWifi(false)
        task.start()
        recorder.await("success")
        assertTrue(target("w.bin").exists())
    }

    @Test
    fun settingsFromTheServerApplyAtInit() {
        // settings.json: at most 3 at once, 1 retry
        assertEquals(3, service.getDownlodingTaskCountMax())
        download("retried.bin").await("failed:error_http_404")
        // retry_count 1 allows two attempts, and the engine retries HTTP errors, so the 404 is
        // requested twice.
        assertEquals(2, server.requests.count { it.startsWith("/retried.bin ") })
    }

    @Test
    fun settingsProviderFailsWhenTheServerDoes() {
        System.setProperty("gsdk.server.url", "${server.url}/down")
        val answer = DownloadSettingsProvider().a()
        assertFalse(answer.a)
        assertNull(answer.b)
    }

    @Test
    fun lazyInitThroughTheMainService() {
        // isInit is static, hence the null receiver; clearing it makes the next call initialise
        // the service again.
        DownloadService::class.java.getDeclaredField("isInit").apply { isAccessible = true }.setBoolean(null, false)
        val recorder = Recorder()
        // init comes from the main service that setUp registered: its settings round shows it ran
        initSettled { service.startDownload(config("l.bin"), recorder) }
        recorder.await("success")
        assertTrue(target("l.bin").exists())
    }

    companion object {
        /**
         * Built once for the class: each file is 32 KB except t.bin, which is 128 KB so the
         * throttle test has a longer transfer.
         */
        val folder: File = Files.createTempDirectory("served").toFile().apply {
            for (name in listOf("a", "p", "d", "q", "c1", "c2", "t", "w", "l")) {
                File(this, "$name.bin").writeBytes(Random.nextBytes(if (name == "t") 128 * 1024 else 32 * 1024))
            }
            File(this, "settings.json").writeText("""{"message":"success","data":{"settings":{"gsdk_download_config":""" +
                    """{"max_downloading_task_count":3,"retry_count":1}},"vid_info":{}}}""")
        }
        val server = LoopbackServer(folder)

        /**
         * Waits at most 20 s, checking every 10 ms, and fails the test instead of hanging.
         */
        fun waitUntil(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 20000
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline)
                Thread.sleep(10)
            }
        }
    }
}
