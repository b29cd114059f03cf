/*
 * Manages file downloads by keeping one task object per download id and forwarding start, pause,
 * resume, delete, query and throttle calls to it. Setup runs once, either through
 * initDownloadMonitor or lazily through checkInit on the first task lookup. It installs the
 * environment provider, registers a one-shot settings listener and initialises the downloader
 * core. When remote settings arrive, missing defaults are filled in, the result becomes the
 * downloader's settings source, and the concurrency limit is applied again. That limit lives in an
 * atomic field and is copied into the downloader's thread pool whenever that pool is a
 * ThreadPoolExecutor.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import android.text.TextUtils

import com.bytedance.news.common.settings.LazyConfig
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.bytedance.ttgame.sdk.module.utils.I18nUtils

import app.optional.download.DownloadEnvironment
import app.optional.download.DownloadHelper
import app.optional.download.DownloadInterceptor
import app.optional.download.DownloadManager
import app.optional.download.DownloadSettingsProvider
import app.optional.download.DownloadTask

import g.base.AppInfoUtil
import g.wrapper.news_common.settings_manager_v2.SettingsConfig
import g.wrapper.news_common.settings_manager_v2.SettingsData
import g.wrapper.news_common.settings_manager_v2.SettingsManager
import g.wrapper.news_common.settings_manager_v2.SettingsUpdateListener
import g.wrapper.social_base.downloader.Downloader
import g.wrapper.social_base.downloader.DownloaderConfigBuilder
import g.wrapper.social_base.downloader.DownloaderCore

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

import timber.log.Timber

class DownloadService : IDownloadService {
    /**
     * Concurrency limit, kept within 1..20 by setDownlodingTaskCountMax; it stays 5 until settings
     * or a caller change it.
     */
    private val downloadingTaskCountMax = AtomicInteger(5)

    private var mIndividualManager: SettingsManager? = null
    /**
     * Cache of tasks keyed by the id from DownloaderCore.generateId; only obtainDownloadTask
     * writes to it, and it always stores a DownloadTask.
     */
    private var mDownloadTaskMap: ConcurrentHashMap<Int, IDownloadTask> = ConcurrentHashMap()
    /**
     * Set by init or, if still null, by the first startDownload config; the url-only methods do
     * nothing while it is null.
     */
    private var mContext: Context? = null

    /**
     * Handles a single settings delivery and then unregisters itself on both the null path and the
     * normal path, so later updates are ignored.
     */
    private val mSettingsUpdateListener: SettingsUpdateListener = object : SettingsUpdateListener {
        override fun onUpdate(settings: SettingsData?) {
            if (settings == null) {
                Timber.tag(TAG).e("get download settings failed, settingsData is null")
                mIndividualManager?.removeUpdateListener(this)
                return
            }
            try {
                val downloadSettings =
                    settings.json.optJSONObject("gsdk_download_config") ?: JSONObject()
                // Each key is added only when the remote config lacks it, so values sent by the
                // server take precedence over these defaults.
                putSetting(downloadSettings, "setting_tag", "GSDK")
                putSetting(downloadSettings, "monitor_download_connect", 1)
                putSetting(downloadSettings, "monitor_download_io", 1)
                putSetting(downloadSettings, "download_failed_check_net", 1)
                putSetting(downloadSettings, "opt_network_check", 1)
                putSetting(downloadSettings, "opt_file_exist_check", 1)

                Downloader.setSettingsSupplier(SettingsProvider(downloadSettings))

                // A missing or non-numeric value falls back to 5; the clamp in
                // setDownlodingTaskCountMax then maps, for example, 0 to 1 and 50 to 20.
                val maxDownloadingTaskCount =
                    downloadSettings.optInt("max_downloading_task_count", 5)
                setDownlodingTaskCountMax(maxDownloadingTaskCount)
            } catch (e: Throwable) {
                Timber.tag(TAG).e("catch throwable, error message is ${e.message}")
            }

            mIndividualManager?.removeUpdateListener(this)
        }
    }

    /**
     * Explicit setup entry point, after which checkInit skips the service lookup; isInit sits in
     * the companion object, so all instances share it.
     */
    fun initDownloadMonitor(app: Context?, sdkConfig: SdkConfig?) {
        Timber.i("DownloaderInitTest, DownloadService#initDownloadMonitor")
        init(app, sdkConfig)
        isInit = true
    }

    /**
     * Adds a default without overwriting a value that is already present.
     */
    private fun putSetting(settings: JSONObject, key: String, value: Any) {
        if (!settings.has(key)) {
            settings.put(key, value)
        }
    }

    /**
     * Returns 0 whether or not the task actually starts; the listener, if given, is subscribed
     * before start is called.
     */
    override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int {
        checkInit()
        if (mContext == null) {
            mContext = configInfo.context
        }
        val downloadTask = obtainDownloadTask(configInfo)
        callback?.apply {
            downloadTask.subscribe(this)
        }
        downloadTask.start()
        return 0
    }

    /**
     * obtainDownloadTask keys by taskKey or url plus directory, so this url-only lookup reaches an
     * existing task only when that task was created with the same key and directory; otherwise a
     * new task is created and cached.
     */
    override fun pauseDownload(url: String): Int {
        mContext?.apply {
            obtainDownloadTask(DownloadConfig.Builder(this, url).build()).pause()
        }
        return 0
    }

    override fun resumeDownload(url: String): Int {
        checkInit()
        mContext?.apply {
            obtainDownloadTask(DownloadConfig.Builder(this, url).build()).start()
        }
        return 0
    }

    override fun deleteDownload(url: String): Int {
        mContext?.apply {
            obtainDownloadTask(DownloadConfig.Builder(this, url).build()).delete(true)
        }
        return 0
    }

    /**
     * Returns null when no context is known yet; otherwise it converts the task's status with
     * DownloadHelper.
     */
    override fun queryDownloadInfo(url: String): DownloadData? {
        mContext?.apply {
            val downloadTask = obtainDownloadTask(DownloadConfig.Builder(this, url).build())
            val downloadStatusInfo = downloadTask.queryDownloadInfo()
            return DownloadHelper.toDownloadData(downloadStatusInfo)
        }
        return null
    }

    override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {
        // Clamp to the range 1..20
        val finalMaxCount = min(max(1, maxTaskCount), 20)
        downloadingTaskCountMax.set(finalMaxCount)
        Timber.tag(TAG).i("setDownloadingTaskCountMax $maxTaskCount")

        // The core size is set before the maximum size; any exception from the executor is logged,
        // and the method still returns true.
        try {
            val executorService: ExecutorService = Downloader.getExecutor()
            if (executorService is ThreadPoolExecutor) {
                val count = downloadingTaskCountMax.get()
                executorService.corePoolSize = count
                executorService.maximumPoolSize = count
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e("catch Exception, error message is ${e.message}")
        }

        return true
    }

    /**
     * Reports the live core pool size when the executor is a ThreadPoolExecutor, which may differ
     * from the stored limit if the pool was resized elsewhere; otherwise it returns the stored
     * limit.
     */
    override fun getDownlodingTaskCountMax(): Int {
        val executorService: ExecutorService = Downloader.getExecutor()
        if (executorService is ThreadPoolExecutor) {
            return executorService.corePoolSize
        }
        return downloadingTaskCountMax.get()
    }

    override fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long) {
        mContext?.apply {
            obtainDownloadTask(DownloadConfig.Builder(this, url).build()).setThrottleNetSpeed(
                throttleNetSpeed
            )
        }
    }

    /**
     * The id comes from generateId(key, dir), where key is taskKey if non-empty, else url, and dir
     * is filePath or the default download directory. Two calls with the same url, no taskKey and
     * no filePath give one id, so the second call gets the cached task with its config replaced by
     * the newer one.
     */
    override fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask {
        checkInit()

        var dir = downloadConfig.filePath
        if (dir == null || dir.isEmpty()) {
            dir = DownloadHelper.getDownloadDir(downloadConfig.context)
        }

        val key = if (!TextUtils.isEmpty(downloadConfig.taskKey)) {
            downloadConfig.taskKey
        } else {
            downloadConfig.url
        }

        val downloadId = DownloaderCore.forContext(downloadConfig.context).generateId(key, dir)
        val downloadTask = mDownloadTaskMap[downloadId]

        if (downloadTask != null) {
            (downloadTask as DownloadTask).config = downloadConfig
            return downloadTask
        } else {
            val newDownloadTask = DownloadTask(downloadConfig, downloadId)
            mDownloadTaskMap[downloadId] = newDownloadTask
            return newDownloadTask
        }
    }

    /**
     * Lazy setup that takes the context and config from the main internal service; if that service
     * is absent, init runs with nulls.
     */
    private fun checkInit() {
        if (!isInit) {
            val service = ModuleManager.getService(IMainInternalService::class.java)
            init(service?.appContext, service?.sdkConfig)
            isInit = true
        }
    }

    /**
     * The environment is set first, then the settings manager is registered, then the core is
     * initialised, and finally the pool limit is applied to the downloader's executor.
     */
    private fun init(context: Context?, sdkConfig: SdkConfig?) {
        Timber.i("DownloaderInitTest, DownloadService#init")
        mContext = context

        DownloadManager.getInstance().setEnvironment(DownloadConfigProvider(context, sdkConfig))

        // 下载配置
        mIndividualManager = SettingsManager.getIndividualManager(SETTINGS_ID) // 使用独立的settings实例，这套配置全部用于GSDK
        mIndividualManager?.apply {
            setLazyConfig(object : LazyConfig {
                override fun create(): SettingsConfig {
                    return SettingsConfig.Builder()
                        .setContext(context)
                        .setLoader(DownloadSettingsProvider())
                        .build()
                }
            })
            addUpdateListener(mSettingsUpdateListener, true)
            setEnabled(true)
        }

        // 初始化下载器
        Timber.i("DownloaderInitTest, Downloader#init")
        DownloaderCore.init(
            DownloaderConfigBuilder(context)
                .setCallback(DownloadManager.getInstance())
                .setInterceptor(DownloadInterceptor())
        )

        // Pushes the stored limit, 5 unless it was changed earlier, into the executor now that
        // DownloaderCore.init has run.
        setDownlodingTaskCountMax(downloadingTaskCountMax.get())
    }


    companion object {
        private var isInit = false

        const val TAG = "DownloadService"
        const val SETTINGS_ID = "gsdk_download_config"
        const val AMERICA_DOMAIN = "telemetry-us.example"
        const val SINGAPORE_DOMAIN = "telemetry-sg.example"
    }


    /**
     * Supplies app and device details to DownloadManager; each getter falls back to an empty
     * string, 0 or null when its source is missing.
     */
    private class DownloadConfigProvider(
        private val appContext: Context?,
        private val sdkConfig: SdkConfig?
    ) : DownloadEnvironment {

        override fun getContext(): Context? {
            return appContext
        }

        /**
         * The service is looked up on every call rather than cached, so the id reflects whatever
         * the main service currently reports.
         */
        override fun getDeviceId(): String {
            val commonService = ModuleManager.getService(IMainInternalService::class.java)
            return commonService?.deviceId ?: ""
        }

        override fun getAppVersion(): String {
            val context = appContext ?: return ""
            return AppInfoUtil.getAppVersionName(context)
        }

        override fun getAppId(): String {
            return sdkConfig?.appId ?: ""
        }

        override fun getPackageName(): String {
            return sdkConfig?.packageName ?: ""
        }

        override fun getAvailableSpace(): Long {
            val context = appContext ?: return 0
            return AppInfoUtil.getAvailableSpace(context)
        }

        override fun getSdkName(): String {
            return "GSDK"
        }

        /**
         * Returns null outside the i18n flavor; otherwise it returns a single domain chosen by
         * I18nUtils.isAmerica.
         */
        override fun getMonitorDomains(): Array<String>? {
            if (isI18nFlavor()) {
                return if (I18nUtils.isAmerica()) {
                    arrayOf(AMERICA_DOMAIN)
                } else {
                    arrayOf(SINGAPORE_DOMAIN)
                }
            } else {
                return null
            }
        }
    }
}
