/*
 * Holds one download's settings: only context and url are fixed at construction, and every other
 * field keeps its default until the caller assigns it after build().
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context

// 下载任务配置，build() 之后由调用方按需设置各项
class DownloadConfig private constructor(val context: Context, val url: String) {
    var taskKey: String? = null
    var urlList: List<String>? = null   // 备份连接
    var filePath: String? = null
    var fileName: String? = null
    var md5Value: String? = null
    var retryCount: Int = -1            // 小于0时使用 settings 中的 retry_count
    var expectFileLength: Long = 0
    var preCheckFileLength: Boolean = false
    var autoResume: Boolean = false
    var onlyWifi: Boolean = false
    var throttleNetSpeed: Long = 0      // 字节/秒，0 不限速

    /**
     * Keeps only context and url, so each build() returns a new config with all optional fields at
     * their defaults.
     */
    class Builder(private val context: Context, private val url: String) {
        fun build(): DownloadConfig {
            return DownloadConfig(context, url)
        }
    }
}
