/*
 * Helpers for download tasks: they pick a default save folder, convert a status object into a
 * DownloadData, and map downloader error objects and raw status integers onto this module's own
 * codes. They also send a monitor event when a download succeeds or fails. The object holds no
 * state, so its methods can be called in any order. DownloadTask calls mapError and mapStatus when
 * it fills its status info, and calls reportDownloadStatus from its success and failure callbacks.
 */
package app.optional.download

import android.content.Context
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import g.wrapper.social_base.downloader.cm
import g.wrapper.social_base.downloader.co
import g.wrapper.social_base.downloader.fj
import org.json.JSONObject
import timber.log.Timber

object DownloadHelper {
    /**
     * Returns null when context is null or when getExternalFilesDir gives null. A missing folder
     * is created with mkdir, but its result is not checked and an exception is only logged, so the
     * absolute path is returned either way.
     */
    fun getDownloadDir(context: Context?): String? {
        if (context != null) {
            val cacheDir = context.getExternalFilesDir("download")
            if (cacheDir != null ) {
                if (!cacheDir.exists()) {
                    try {
                        cacheDir.mkdir()
                    } catch (e: Exception) {
                        Timber.tag("Download_Module").e(e)
                    }
                }
                return cacheDir.absolutePath
            }else
                return null
        }
        return null
    }

    /**
     * Gives null for null input. A null url or fileName becomes an empty string, and status and
     * both sizes are copied unchanged.
     */
    fun toDownloadData(status :DownloadStatusInfo?): DownloadData? {
        status?.let {
            return DownloadData(status.url ?: "",
                status.status,
                status.fileName ?: "",
                status.downloadedSize,
                status.totalSize)
        }
        return null
    }

    data class ErrorData(val errorCode: Int, val errorMsg: String?)
    /**
     * Order matters: a match on a() in the first table wins over the co and fj checks. For
     * example, a() = 1006 gives (1001, "error_insufficient_space"). If a() is unmatched and the
     * error is a co with c() = 503, the result is (4999, "error_unknown_http"). A null input, or a
     * non-co error for which fj.i is false, gives (9999, "error_unknown").
     */
    fun mapError(errorDetail: cm?): ErrorData {
        if (errorDetail == null)
            return ErrorData(9999, "error_unknown");

        when (errorDetail.a()) {
            1001, 1028, 1029, 1035, 1037, 1063 -> return ErrorData(1999, "error_unknown_local_io")
            1005 -> return ErrorData(1104, "error_temp_file_not_exist")
            1006 -> return ErrorData(1001, "error_insufficient_space")
            1011 -> return ErrorData(3100, "error_https_data")
            1013 -> return ErrorData(3002, "error_only_wifi")
            1019 -> return ErrorData(3000, "error_no_access_network_permission")
            1022, 1041, 1042 -> return ErrorData(3299, "error_unknown_network_connection")
            1023, 1048 -> return ErrorData(3200, "error_network_time_out")
            1026, 1043, 1045, 1046, 1066 -> return ErrorData(2999, "error_unknown_local_except_io")
            1027 -> return ErrorData(2003, "error_cur_bytes_not_equals_total_bytes")
            1030 -> return ErrorData(1102, "error_save_path_create_failed")
            1031 -> return ErrorData(1101, "error_illegal_save_path")
            1034 -> return ErrorData(2001, "error_md5_invalid")
            1036 -> return ErrorData(1103, "error_temp_file_create_failed")
            1038 -> return ErrorData(1105, "error_temp_file_to_target_file_failed")
            1044 -> return ErrorData(2002, "error_total_bytes_zero")
            1047 -> return ErrorData(4403, "error_http_403")
            1049 -> return ErrorData(3001, "error_network_not_available")
            1050 -> return ErrorData(1000, "error_no_storage_permission")
            1052 -> return ErrorData(1002, "error_get_available_space")
            1053 -> return ErrorData(1106, "error_target_dir_mkdir_failed")
            1055 -> return ErrorData(3210, "error_unknown_host")
            1061 -> return ErrorData(3220, "error_protocol")
            1062 -> return ErrorData(3003, "error_url_invalid")
            1070 -> return ErrorData(2000, "error_pre_check_file_length_failed")
        }

        // http 返回错误码，httpCode
        if (errorDetail is co) {
            when (errorDetail.c()) {
                401 -> return ErrorData(4401, "error_http_401")
                404 -> return ErrorData(4404, "error_http_404")
                416 -> return ErrorData(4416, "error_http_416")
                500 -> return ErrorData(4500, "error_http_500")
                else -> {
                    return ErrorData(4999, "error_unknown_http")
                }
            }
        } else if (fj.i(errorDetail)) {
            return ErrorData(3999, "error_unknown_network")
        }

        return ErrorData(9999, "error_unknown")
    }

    // 将下载器的状态值转换为对外的下载状态
    fun mapStatus(status: Int): Int {
        // Several raw values can collapse into one: -7, -5, 0 and 1 all return 0. Any value not
        // listed, such as 2, 3, 4 or 6, falls through to 1.
        when (status) {
            -7, -5, 0, 1 ->
                return 0
            -6, -3 ->
                return 2
            -4 ->
                return 5
            -2 ->
                return 4
            -1 ->
                return 3
            5 ->
                return 6
            7 ->
                return 7
        }
        return 1
    }

    /**
     * The event is {"status": status}, and the base data is {"extra": {...}}. Error fields are
     * added only for status 1, which callers pass on failure, while 0 is passed on success.
     * Because JSONObject.put with a null value removes the key, a null errorCode or errorMsg
     * leaves that key out. A missing config service throws NullPointerException, but a missing
     * IMainInternalService silently skips the event.
     */
    fun reportDownloadStatus(status: Int,
                             url:String,
                             errorCode:Int? = null,
                             errorMsg:String? = null){
        var eventData = JSONObject().put("status", status)
        var extraData =  JSONObject()

        extraData.put("url", url)
        var configService =
            ModuleManager.getService(IGameSdkConfigService::class.java) ?: throw NullPointerException()
        extraData.put("sdk_open_id",configService.uniqueId)
        if( status==1){
            extraData.put("error_code",errorCode)
            extraData.put("error_msg",errorMsg)
        }
        var baseData = JSONObject().put("extra",extraData)
        var commonService =  ModuleManager.getService(IMainInternalService::class.java)
        commonService?.monitorEvent("gsdk_download_status_all",eventData,null,baseData)
    }
}
