// Stand-in for the game SDK host's build flavour (not rebuilt): system property gsdk.i18n, default false.
package com.bytedance.ttgame.framework.module.util

fun isI18nFlavor(): Boolean = java.lang.Boolean.getBoolean("gsdk.i18n")
