// Stand-in for the game SDK host's network service interface (not rebuilt).
package com.bytedance.ttgame.framework.module.network

import g.wrapper.baselib.ttnet.Retrofit

interface IRetrofitService {
    fun createNewRetrofit(baseUrl: String): Retrofit
}
