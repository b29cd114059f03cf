// Stand-in for the game SDK host's region check (not rebuilt): system property gsdk.america, default false.
package com.bytedance.ttgame.sdk.module.utils

object I18nUtils {
    fun isAmerica(): Boolean = java.lang.Boolean.getBoolean("gsdk.america")
}
