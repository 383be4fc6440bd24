// Stand-in for the app's native security library (JNI), which can't be had here.
// No native library is loaded; the config entries come from the JVM system properties
// nativeguard.config.<index>, and the integrity check always refuses.
package com.ghostmapx.security

object NativeGuard {
    /** Whether the native library is loaded: never, here. */
    val isLoaded = false

    /** The native layer's config entry [index], from `nativeguard.config.<index>`, or "" when unset. */
    fun getConfig(index: Int): String = System.getProperty("nativeguard.config.$index") ?: ""

    /** Result of the native integrity check. */
    class IntegrityState(@JvmField val status: Int, @JvmField val passed: Boolean)

    /** Part of the anti-tamper and licence gate: always refuses. */
    fun checkIntegrity(packageName: String, certHash: String, debuggable: Boolean, riskFlags: Int) =
        IntegrityState(1, false)
}
