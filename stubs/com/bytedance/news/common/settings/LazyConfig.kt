// Stand-in for the settings library: the config a settings manager creates when first enabled.
package com.bytedance.news.common.settings

import g.wrapper.news_common.settings_manager_v2.SettingsConfig

interface LazyConfig {
    fun create(): SettingsConfig
}
