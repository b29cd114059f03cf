/*
 * Returns false from intercept for every dp it is given, whatever that task contains.
 */
package app.optional.download

import g.wrapper.social_base.downloader.DownloaderInterceptor
import g.wrapper.social_base.downloader.dp

// 任务开始前的拦截器，目前不拦截任何任务
class DownloadInterceptor : DownloaderInterceptor {
    override fun intercept(info: dp): Boolean {
        return false
    }
}
