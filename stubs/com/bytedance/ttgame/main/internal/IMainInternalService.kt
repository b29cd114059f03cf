// Stand-in for the game SDK host's main service interface (not rebuilt).
package com.bytedance.ttgame.main.internal

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import org.json.JSONObject

interface IMainInternalService {
    val appContext: Context?
    val sdkConfig: SdkConfig?
    val deviceId: String?
    fun monitorEvent(name: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?)
}
