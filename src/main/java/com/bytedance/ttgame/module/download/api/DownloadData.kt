/*
 * A value snapshot of one download returned by queryDownloadInfo; equality compares all five
 * fields.
 */
package com.bytedance.ttgame.module.download.api

data class DownloadData(val url: String,
                        val status: Int,
                        val fileName: String,
                        val downloadedSize: Long,
                        val totalSize: Long)
