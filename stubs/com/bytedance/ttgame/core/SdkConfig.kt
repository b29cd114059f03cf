// Stand-in for the game SDK host's configuration (not rebuilt).
package com.bytedance.ttgame.core

class SdkConfig(val appId: String, val packageName: String)
