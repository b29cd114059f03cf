/*
 * Builds a k object of download settings fetched from the GSDK server through a
 * DownloadSettingsApi created by a new Retrofit instance. a() sends the request and, when the body
 * reports success, hands it to parseSettings, which copies the settings and vidInfo payloads into
 * JSON objects on k; otherwise it returns a k with a set to false.
 */
package app.optional.download

import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadSettingsApi
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants

import g.wrapper.news_common.settings_manager_v2.j
import g.wrapper.news_common.settings_manager_v2.k
import g.wrapper.news_common.settings_manager_v2.SettingsData

import org.json.JSONException
import org.json.JSONObject

class DownloadSettingsProvider : j {
    override fun a(): k {
        val retrofitService = ModuleManager.getService(IRetrofitService::class.java) as IRetrofitService
        val retrofit = retrofitService.createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
        val ttNetApi = retrofit.create(DownloadSettingsApi::class.java) as DownloadSettingsApi
        val call = ttNetApi.fetchSettings(true, "gsdk")
        // body stays null when the call or reading the response throws, so the fallback branch
        // below also covers network errors.
        var body: DownloadSettingsResponse? = null
        try {
            val response = call.a()
            body = response.f()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return if (body != null && body.isSuccess()) {
            // parseSettings returns null only when data is null, so a successful body without data
            // throws a NullPointerException here.
            parseSettings(body) ?: throw NullPointerException()
        } else {
            val settings = k()
            settings.a = false
            settings
        }
    }

    private fun parseSettings(response: DownloadSettingsResponse): k? {
        if (response.data == null) {
            return null
        }
        val settings = k()
        try {
            // The payload is rebuilt from its toString text, and a missing payload gives an empty
            // JSONObject instead of null.
            val settingsJson = if (response.data?.settings != null) JSONObject(response.data?.settings.toString()) else JSONObject()
            settings.a = response.isSuccess()
            settings.b = SettingsData(settingsJson, null)
            val vidInfoJson = if (response.data?.vidInfo != null) JSONObject(response.data?.vidInfo.toString()) else JSONObject()
            settings.c = vidInfoJson
            return settings
        } catch (e: JSONException) {
            e.printStackTrace()
            return settings
        }
    }
}
