/*
 * A single shared DownloaderCallback that reports free space from whichever DownloadEnvironment
 * was last passed to setEnvironment.
 */
package app.optional.download

import g.wrapper.social_base.downloader.DownloaderCallback

// 下载器的全局回调，向下载器提供宿主环境信息
class DownloadManager private constructor() : DownloaderCallback {
    private var environment: DownloadEnvironment? = null

    fun setEnvironment(env: DownloadEnvironment) {
        environment = env
    }

    override fun getAvailableSpace(): Long {
        // Reports 0 until an environment is set, so setEnvironment should run before the
        // downloader asks.
        return environment?.getAvailableSpace() ?: 0
    }

    companion object {
        private val instance = DownloadManager()

        fun getInstance(): DownloadManager {
            return instance
        }
    }
}
