// Stand-in for the game SDK host's constants (not rebuilt): the SDK server URL comes from the
// system property gsdk.server.url, never a fixed address.
package com.bytedance.ttgame.sdk.module.core.internal

object ChannelConstants {
    val GSDK_SERVER_URL: String
        get() = System.getProperty("gsdk.server.url", "")
}
