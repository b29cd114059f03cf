/*
 * Declares one call that fetches download settings from the settings path, giving a cw wrapping a
 * response that may be null.
 */
package com.bytedance.ttgame.module.download.api

import app.optional.download.DownloadSettingsResponse
import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.eb
import g.wrapper.baselib.ttnet.ei
import g.wrapper.baselib.ttnet.fa

/**
 * 下载配置接口
 */
interface DownloadSettingsApi {
    /**
     * callerName is nullable and bound to the name caller_name through fa; forceUpdate goes
     * through eb.
     */
    @ei(a = "/service/settings/v3/")
    fun fetchSettings(@eb forceUpdate: Boolean,
                      @fa(a = "caller_name") callerName: String?): cw<DownloadSettingsResponse?>
}
