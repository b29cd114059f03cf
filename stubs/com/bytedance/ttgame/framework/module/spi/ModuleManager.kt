// Stand-in for the game SDK host's module registry (not rebuilt): services the host registers,
// else the first META-INF/services entry, kept once found.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerService(type: Class<T>, service: T) {
        services[type] = service
    }

    fun <T> getService(type: Class<T>): T? {
        val service = services[type] ?: ServiceLoader.load(type, type.classLoader).firstOrNull()
            ?.also { services.putIfAbsent(type, it) } ?: return null
        return type.cast(service)
    }
}
