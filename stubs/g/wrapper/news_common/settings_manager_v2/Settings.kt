// Stand-in for the settings library (settings_manager_v2): a manager per id runs its loader on a
// background thread and hands every listener what the loader answered, null on failure.
package g.wrapper.news_common.settings_manager_v2

import android.content.Context
import com.bytedance.news.common.settings.LazyConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

// the loader
interface j {
    fun a(): k
}

// the loader's answer: a success, b the settings, c the vid info
class k {
    var a: Boolean = false
    var b: SettingsData? = null
    var c: JSONObject? = null
}

class SettingsData(val json: JSONObject, val vidInfo: JSONObject?)

interface SettingsUpdateListener {
    fun onUpdate(settings: SettingsData?)
}

class SettingsConfig private constructor(val context: Context?, val loader: j?) {
    class Builder {
        private var context: Context? = null
        private var loader: j? = null
        fun setContext(context: Context?) = apply { this.context = context }
        fun setLoader(loader: j) = apply { this.loader = loader }
        fun build() = SettingsConfig(context, loader)
    }
}

class SettingsManager private constructor() {
    private var lazyConfig: LazyConfig? = null
    private val listeners = CopyOnWriteArrayList<SettingsUpdateListener>()

    fun setLazyConfig(config: LazyConfig) {
        lazyConfig = config
    }

    fun addUpdateListener(listener: SettingsUpdateListener, mainThread: Boolean) {
        listeners.add(listener)
    }

    fun removeUpdateListener(listener: SettingsUpdateListener) {
        listeners.remove(listener)
    }

    fun setEnabled(enabled: Boolean) {
        val config = lazyConfig ?: return
        if (!enabled) return
        Thread {
            val answer = runCatching { config.create().loader?.a() }.getOrNull()
            val data = if (answer?.a == true) answer.b else null
            listeners.forEach { it.onUpdate(data) }
        }.start()
    }

    companion object {
        private val managers = ConcurrentHashMap<String, SettingsManager>()

        fun getIndividualManager(id: String): SettingsManager = managers.getOrPut(id) { SettingsManager() }
    }
}
