/*
 * Gson maps a JSON reply holding a message string and a data object into this class, which exposes
 * data read-only and derives success from message.
 */
package app.optional.download

import com.google.gson.annotations.SerializedName

class DownloadSettingsResponse {
    @SerializedName("message")
    private var message: String? = null

    @SerializedName("data")
    var data: ResponseData? = null
        private set

    class ResponseData {
        @SerializedName("settings")
        var settings: Any? = null
            private set

        @SerializedName("vid_info")
        var vidInfo: Any? = null
            private set
    }

    fun isSuccess(): Boolean {
        // The match ignores case, so "SUCCESS" counts as success; a null or missing message gives
        // false.
        return "success".equals(message, ignoreCase = true)
    }
}
