// Stand-in for the game SDK base library's app info helper.
package g.base

import android.content.Context

object AppInfoUtil {
    fun getAppVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    // usable bytes of the external files dir (Robolectric's StatFs answers 0)
    fun getAvailableSpace(context: Context): Long {
        return context.getExternalFilesDir(null)?.usableSpace ?: 0
    }
}
