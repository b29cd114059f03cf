// Stand-in for the game SDK host's config service interface (not rebuilt).
package com.bytedance.ttgame.main.internal

interface IGameSdkConfigService {
    val uniqueId: String?
}
