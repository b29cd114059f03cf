/*
 * A handle to one download driven directly: subscribe a listener and start it; the tests start it
 * again after a failure.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadTask {
    val id: Int
    fun start()
    fun pause()
    fun delete(deleteFile: Boolean)
    fun queryDownloadInfo(): DownloadStatusInfo?
    fun setThrottleNetSpeed(throttleNetSpeed: Long)
    fun subscribe(downloadListener: IDownloadListener)
    fun unSubscribe()
    fun setOnlyWifi(onlyWifi: Boolean)
}
