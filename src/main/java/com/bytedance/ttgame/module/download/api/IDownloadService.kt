/*
 * The download module's public contract, addressed by URL: start with a config and an optional
 * listener, then pause, resume, delete, throttle or query by that same URL; obtainDownloadTask
 * returns a handle instead.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadService {
    fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int
    fun pauseDownload(url: String): Int
    fun resumeDownload(url: String): Int
    fun deleteDownload(url: String): Int
    fun queryDownloadInfo(url: String): DownloadData?
    fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean
    fun getDownlodingTaskCountMax(): Int
    fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long)
    fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask
}
