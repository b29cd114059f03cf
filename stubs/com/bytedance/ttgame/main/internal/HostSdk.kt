// Stand-in for the game SDK host (not rebuilt): one plain class that serves the main and config
// services, keeps the monitor events it is given, and registers itself and the retrofit service.
package com.bytedance.ttgame.main.internal

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import g.wrapper.baselib.ttnet.Retrofit
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class HostSdk(override val appContext: Context?, override val sdkConfig: SdkConfig?) :
    IMainInternalService, IGameSdkConfigService {
    override val deviceId = "local-device"
    override val uniqueId = "local-open-id"
    val events = CopyOnWriteArrayList<Pair<String, JSONObject?>>()

    override fun monitorEvent(name: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        events.add(name to JSONObject().put("category", category).put("extra", extra))
    }

    fun register(): HostSdk {
        ModuleManager.registerService(IMainInternalService::class.java, this)
        ModuleManager.registerService(IGameSdkConfigService::class.java, this)
        ModuleManager.registerService(IRetrofitService::class.java, object : IRetrofitService {
            override fun createNewRetrofit(baseUrl: String) = Retrofit(baseUrl)
        })
        return this
    }
}
