/*
 * Declares the host values the downloader needs; DownloadManager holds one via setEnvironment and
 * reads available space from it.
 */
package app.optional.download

import android.content.Context

// 下载器运行所需的宿主环境
interface DownloadEnvironment {
    fun getContext(): Context?
    fun getDeviceId(): String
    fun getAppVersion(): String
    fun getAppId(): String
    fun getPackageName(): String
    fun getAvailableSpace(): Long
    fun getSdkName(): String
    fun getMonitorDomains(): Array<String>?
}
