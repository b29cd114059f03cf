/*
 * Wraps one download, keyed by id, around the downloader classes from the social_base package.
 * start either acts on an existing record for the id and returns, or builds and launches a new
 * download from the DownloadConfig. pause, delete, throttling and Wi-Fi changes act on the same
 * id. One anonymous callback object fills a single shared DownloadStatusInfo and hands that same
 * mutable instance to whatever IDownloadListener subscribe last set. Because start reports a
 * missing save path straight to the current subscriber, subscribe should come before start.
 */
package app.optional.download

import android.net.Uri
import android.text.TextUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import g.wrapper.social_base.downloader.ag
import g.wrapper.social_base.downloader.bx
import g.wrapper.social_base.downloader.cm
import g.wrapper.social_base.downloader.dp
import g.wrapper.social_base.downloader.ev
import org.json.JSONObject
import timber.log.Timber

// 单个下载任务的封装
class DownloadTask(downloadConfig: DownloadConfig, taskId: Int) : IDownloadTask {
    override val id = taskId

    // 配置
    var config = downloadConfig

    /**
     * Stays null until subscribe and is cleared by unSubscribe. Every callback uses ?., so events
     * that arrive with no subscriber are dropped.
     */
    private var listener : IDownloadListener? = null
    /**
     * This one instance is reused for every callback and returned by queryDownloadInfo, so a
     * receiver that keeps the reference will see later changes.
     */
    private val statusInfo = DownloadStatusInfo()


    /**
     * A zero timestamp means there is no sample yet. calculateSpeed seeds both fields on its first
     * call, and the c() callback resets them when a download starts.
     */
    private var lastTimestamp: Long = 0
    private var lastBytes: Long = 0

    private val downloadListener = object : ag() {
        // Reports status 1 with the raw a() and b() values. It then stores status 3 with the
        // mapped code and keeps the raw values as the extra code and message. For example, a() =
        // 1049 gives errorCode 3001 and extraErrorCode 1049.
        override fun a(entity: dp, e: cm) {
            Timber.tag("DownloadHelper").e("DownloadListenerImpl onFailed, url = ${entity.l()}, " +
                    "errorCode = ${e.a()}, errorMsg = ${e.b()}, " +
                    "curBytes = ${entity.av()}, totalBytes = ${entity.ax()}")
            super.a(entity, e)
            DownloadHelper.reportDownloadStatus(1, entity.V(), e.a(), e.b())
            val errorData = DownloadHelper.mapError(e)
            fillStatusInfo(
                3, entity, errorData.errorCode, errorData.errorMsg, e.a(), e.b())
            listener?.onFailed(statusInfo)
        }

        override fun c(entity: dp) {
            // Resetting the baseline here makes the first progress callback measure speed from
            // this moment rather than from an earlier download.
            super.c(entity)
            lastTimestamp = System.currentTimeMillis()
            lastBytes = entity.av()
            updateStatus(1, entity)
            listener?.onStart(statusInfo)
        }

        override fun d(entity: dp) {
            // Only status, currentUrl, the sizes, progress and speed are written. url, filePath,
            // fileName and the error fields keep whatever earlier callbacks stored. When the total
            // is 0, progress also keeps its previous value.
            super.d(entity)
            statusInfo.status = 1
            statusInfo.currentUrl = entity.V()
            statusInfo.downloadedSize = entity.av()
            statusInfo.totalSize = entity.ax()
            if (entity.ax() != 0L) {
                statusInfo.progress = (entity.av() * 1.0 / entity.ax()).toFloat()
            }
            statusInfo.downloadSpeed = calculateSpeed(entity)
            listener?.onProgress(statusInfo)
        }

        override fun e(entity: dp?) {
            super.e(entity)
            updateStatus(4, entity)
            listener?.onPause(statusInfo)
        }

        override fun f(entity: dp) {
            Timber.tag("DownloadHelper").i("DownloadListenerImpl onSucceed, url = ${entity.l()}, " +
                    "curBytes = ${entity.av()}, totalBytes = ${entity.ax()}")
            // Progress is forced to 1f even when the total size is 0. The listener is told before
            // the event is reported.
            super.f(entity)
            updateStatus(2, entity)
            statusInfo.progress = 1f
            listener?.onSuccess(statusInfo)
            DownloadHelper.reportDownloadStatus(0, entity.V())
        }

        override fun g(entity: dp?) {
            super.g(entity)
            updateStatus(5, entity)
            listener?.onDelete(statusInfo)
        }
    }

    override fun start() {
        var downloadPath = config.filePath
        // 未指定保存路径时使用默认下载目录
        if (TextUtils.isEmpty(downloadPath)) {
            downloadPath = DownloadHelper.getDownloadDir(config.context)
        }
        // Reached when both the configured path and the default folder are null or empty. In that
        // case the failure goes to the listener with code 1100 and nothing is passed to the
        // downloader.
        if (TextUtils.isEmpty(downloadPath)) {
            reportInvalidConfig(config, listener)
            return
        }

        // An existing record for this id returns early only when be() is true, or when d(i()) is
        // true and t() is -4, -1 or -2. Through mapStatus, those t() values correspond to public
        // statuses 5, 3 and 4. Any other record state falls through and a new download is
        // configured.
        val downloadModel = bx.a(config.context).i(id)
        if (downloadModel != null && !bx.a(config.context).a(downloadModel)) {
            if (downloadModel.be()) {
                return
            }

            if (bx.a(config.context).d(downloadModel.i())) {
                when (downloadModel.t()) {
                    -4, -1 -> {
                        bx.a(config.context).e(downloadModel.i())
                        return
                    }
                    -2 -> {
                        bx.a(config.context).c(downloadModel.i())
                        return
                    }
                }
            }
        }

        val downloader = bx.b(config.context)
        downloader.c(config.url) // 设置下载连接
        downloader.l(config.taskKey)  // 设置下载任务唯一标识

        if (!config.urlList.isNullOrEmpty()) {
            downloader.b(config.urlList)  // 设置备份连接
        }

        // 设置下载文件名称
        if (config.fileName != null && config.fileName!!.length > 0) {
            downloader.a(config.fileName)
        } else {
            try {
                val uri = Uri.parse(config.url)
                var downloadFileName = uri.lastPathSegment
                if (downloadFileName == null) {
                    downloadFileName = "filename" + System.currentTimeMillis()
                }
                downloader.a(downloadFileName)
            } catch (t: Throwable) {
                downloader.a("filename" + System.currentTimeMillis())
                Timber.e("DownloadHelper: start failed, errorMsg is ${t.message}")
            }
        }

        // downloadPath cannot be null here, because the empty check above already returned.
        downloader.d(downloadPath!!)    // 设置文件保存路径
        // The md5 value is passed on only when it is non-empty.
        if (config.md5Value != null && config.md5Value!!.length > 0) {
            downloader.i(config.md5Value!!)
        }
        downloader.e(1000)

        // A negative configured count is replaced by "retry_count" from ev.b(), defaulting to 3,
        // and the result is capped at 10. For example, 25 becomes 10, and -1 with no key becomes
        // 3.
        var retryCount = config.retryCount
        if (retryCount < 0)
            retryCount = ev.b().optInt("retry_count", 3)
        // 最多重试10次
        val realRetryCount = Math.min(10, retryCount)

        Timber.i("DownloadTask#start, retryCount = $realRetryCount")
        downloader.b(realRetryCount) // 设置失败重试次数
        downloader.a(downloadListener)  // 设置下载监听回调
        downloader.m("GSDK")

        downloader.s(true)
        downloader.a(config.expectFileLength) // 预期文件大小
        downloader.b(config.onlyWifi)
        downloader.b(config.throttleNetSpeed)

        // The same extras object, with both flags written as 1 or 0, is stored under the id
        // through ev.a and also handed to the downloader.
        val extras = buildExtras(config)
        ev.a(id, extras)
        downloader.a(extras);

        // Called only after every setting above has been applied.
        downloader.n() // 开始下载
    }

    override fun pause() {
        bx.a(config.context).a(id) //暂停下载
    }

    override fun delete(deleteFile: Boolean) {
        bx.a(config.context).a(id, deleteFile)   // 根据ID清除下载任务
    }

    /**
     * Maps t() through mapStatus. Only a mapped status of 3 with a non-null bD() fills in error
     * codes; otherwise the error fields are cleared. Returns null when no record exists. Because
     * calculateSpeed runs here, a query also moves the speed baseline, which shortens the next
     * progress interval.
     */
    override fun queryDownloadInfo(): DownloadStatusInfo? {
        val downloadModel = bx.a(config.context).i(id)
        downloadModel?.let {
            var status: Int = DownloadHelper.mapStatus(it.t())
            val errorDetail = it.bD()
            if (status == 3 && errorDetail != null) {
                val errorData = DownloadHelper.mapError(errorDetail)
                fillStatusInfo(status, it, errorData.errorCode, errorData.errorMsg,
                    errorDetail.a(), errorDetail.b())
            }
            else
                updateStatus(status, it)
            return statusInfo
        }
        return null
    }

    /**
     * Storing the value in config means a later start uses it as well as the running record.
     */
    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        config.throttleNetSpeed = throttleNetSpeed
        bx.a(config.context).a(id, throttleNetSpeed)
    }

    /**
     * The internal callbacks are attached only to an existing record for which a(record) is false.
     * The new listener replaces the old one either way.
     */
    override fun subscribe(downloadListener: IDownloadListener) {
        val downloadModel = bx.a(config.context).i(id)
        if (downloadModel != null) {
            if (!bx.a(config.context).a(downloadModel)) {
                bx.a(config.context).a(id, this.downloadListener, false)   // 根据ID注册下载监听
            }
        }
        listener = downloadListener
    }

    override fun unSubscribe() {
        listener = null
    }

    /**
     * With no record for the id, only config changes, and the next start applies it.
     */
    override fun setOnlyWifi(onlyWifi: Boolean) {
        config.onlyWifi = onlyWifi
        val downloadModel = bx.a(config.context).i(id)
        downloadModel?.d(onlyWifi)
    }

    /**
     * Clears every field and then copies url, fileName and filePath from config, so fields that
     * config leaves null stay null.
     */
    private fun reportInvalidConfig(config: DownloadConfig, listener: IDownloadListener?) {
        statusInfo.url = ""
        statusInfo.status = 3
        statusInfo.progress = 0f
        statusInfo.currentUrl = ""
        statusInfo.filePath = ""
        statusInfo.fileName = ""
        statusInfo.errorCode = 1100
        statusInfo.errorMsg = "error_no_file_path"
        statusInfo.downloadedSize = 0
        statusInfo.totalSize = 0
        statusInfo.extraErrorCode = 0
        statusInfo.extraErrorMsg = ""
        statusInfo.downloadSpeed = 0

        statusInfo.url = config.url;
        statusInfo.fileName = config.fileName;
        statusInfo.filePath = config.filePath;
        statusInfo.currentUrl = config.url;
        listener?.onFailed(statusInfo)
    }

    private fun buildExtras(config: DownloadConfig): JSONObject {
        val extras = JSONObject()
        extras.put("force_check_file_length", if (config.preCheckFileLength) 1 else 0)
        extras.put("auto_resume", if (config.autoResume) 1 else 0)
        return extras
    }

    /**
     * Clears the error fields to 0 and "", so a later non-failure callback hides an earlier error.
     */
    private fun updateStatus(status: Int, entity: dp?) {
        fillStatusInfo(status, entity, 0, "", 0, "")
    }

    /**
     * With a null entity, only status and the error fields change, and every other field keeps its
     * previous value.
     */
    private fun fillStatusInfo(status: Int, entity: dp?, errorCode: Int,
                               errorMsg: String?, extraErrorCode: Int,
                               extraErrorMsg: String?) {
        statusInfo.status = status
        if (entity != null) {
            statusInfo.url = entity.l()
            statusInfo.currentUrl = entity.V()
            statusInfo.filePath = entity.m()
            statusInfo.fileName = entity.j()

            statusInfo.downloadedSize = entity.av()
            statusInfo.totalSize = entity.ax()

            if (entity.ax() != 0L) {
                statusInfo.progress = (entity.av() * 1.0 / entity.ax()).toFloat()
            }

            statusInfo.downloadSpeed = calculateSpeed(entity)
        }

        statusInfo.errorCode = errorCode
        statusInfo.errorMsg = errorMsg
        statusInfo.extraErrorCode = extraErrorCode
        statusInfo.extraErrorMsg = extraErrorMsg
    }

    /**
     * Returns bytes per second since the previous sample. For example, going from 1,000,000 to
     * 1,500,000 bytes in 250 ms gives 500000 / 250 × 1000 = 2,000,000. The first call, or a zero
     * time gap, returns 0, and a drop in bytes gives a negative value.
     */
    private fun calculateSpeed(entity: dp): Long {
        if (lastTimestamp == 0L) {
            lastBytes = entity.av()
            lastTimestamp = System.currentTimeMillis()
            return 0L
        }
        val currentBytes = entity.av()
        val currentTimestamp = System.currentTimeMillis()
        val deltaBytes = (currentBytes - lastBytes).toFloat()
        val delta = (currentTimestamp - lastTimestamp).toFloat()
        lastBytes = currentBytes
        lastTimestamp = currentTimestamp
        return if (delta == 0f) {
            0
        } else ((deltaBytes / delta) * 1000).toLong()
    }
}
