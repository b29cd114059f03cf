/*
 * Receives one download's lifecycle events, each with a DownloadStatusInfo; the example and tests
 * treat success and failure as the end.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadListener {
    fun onStart(info: DownloadStatusInfo)
    fun onProgress(info: DownloadStatusInfo)
    fun onPause(info: DownloadStatusInfo)
    fun onSuccess(info: DownloadStatusInfo)
    fun onFailed(info: DownloadStatusInfo)
    fun onDelete(info: DownloadStatusInfo)
}
