/*
 * A mutable holder for one download's reported state, with null or zero defaults and no checks
 * linking its fields.
 */
package com.bytedance.ttgame.module.download.api

// status: 0 等待, 1 下载中, 2 成功, 3 失败, 4 暂停, 5 删除
class DownloadStatusInfo {
    var url: String? = null
    var status: Int = 0
    var progress: Float = 0f
    var currentUrl: String? = null
    var filePath: String? = null
    var fileName: String? = null
    var errorCode: Int = 0
    var errorMsg: String? = null
    var downloadedSize: Long = 0
    /**
     * Nothing here keeps downloadedSize at or below totalSize.
     */
    var totalSize: Long = 0
    var extraErrorCode: Int = 0
    var extraErrorMsg: String? = null
    var downloadSpeed: Long = 0
}
