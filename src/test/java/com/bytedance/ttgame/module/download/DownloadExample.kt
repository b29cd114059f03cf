package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.HostSdk
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The host's part, and no more: mvn -B test -Dtest=DownloadExample -Durls=URL,URL -Dgsdk.server.url=URL
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val host = HostSdk(app, SdkConfig("example", app.packageName)).register()
        val service = ModuleManager.getService(IDownloadService::class.java)!!
        (service as DownloadService).initDownloadMonitor(app, host.sdkConfig)
        // Blank entries are dropped: an unset property splits to one empty string, leaving no URLs
        // and a latch of zero, so the await below returns at once.
        val urls = System.getProperty("urls", "").split(",").filter { it.isNotBlank() }
        val ended = CountDownLatch(urls.size)
        for (url in urls) {
            service.startDownload(DownloadConfig.Builder(app, url).build(), object : IDownloadListener {
                fun print(event: String, info: DownloadStatusInfo) =
                    println("$event ${info.url} ${info.downloadedSize}/${info.totalSize} ${info.filePath ?: ""} ${info.errorMsg ?: ""}")
                override fun onStart(info: DownloadStatusInfo) = print("start", info)
                override fun onProgress(info: DownloadStatusInfo) = print("progress", info)
                override fun onPause(info: DownloadStatusInfo) = print("pause", info)
                // Only success and failure count down; a pause or delete leaves the latch waiting.
                override fun onSuccess(info: DownloadStatusInfo) = print("success", info).also { ended.countDown() }
                override fun onFailed(info: DownloadStatusInfo) = print("failed", info).also { ended.countDown() }
                override fun onDelete(info: DownloadStatusInfo) = print("delete", info)
            })
        }
        // The result of await is not checked, so after five minutes the queries print whatever
        // state each download has reached.
        ended.await(5, TimeUnit.MINUTES)
        urls.forEach { println("query $it: ${service.queryDownloadInfo(it)}") }
        host.events.forEach { println("monitor ${it.first}: ${it.second}") }
    }
}
