/*
 * Adapts one JSONObject, given at construction, to the JsonSettingsSupplier interface.
 */
package com.bytedance.ttgame.module.download

import g.wrapper.social_base.downloader.JsonSettingsSupplier

import org.json.JSONObject

internal class SettingsProvider(private val settings: JSONObject) : JsonSettingsSupplier {

    /**
     * Returns the stored reference itself, not a copy.
     */
    override fun getSettings(): JSONObject {
        return settings
    }
}
