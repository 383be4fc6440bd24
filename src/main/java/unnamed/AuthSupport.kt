package unnamed

import android.content.Context
import android.os.UserManager
import java.security.Key
import javax.crypto.KeyGenerator

/** Storage of the device authorization token, in the device prefs that DeviceAuth.clearAuth wipes. */
object SecureStorage {
    /** The token stored under [authId], or null; null without reading while the storage is locked. */
    fun loadAuthToken(context: Context, authId: String, requireUnlocked: Boolean): String? {
        if (requireUnlocked && isUnavailable(context)) return null
        return context.getSharedPreferences("ghostmapx_device", Context.MODE_PRIVATE).getString(authId, null)
    }

    /** True while the user's credential-encrypted storage is still locked. */
    fun isUnavailable(context: Context): Boolean =
        !context.getSystemService(UserManager::class.java).isUserUnlocked
}

/** The AES key of the session cache: one 256-bit key, made on first use and held for the process. */
object KeyProvider {
    private val key: Key by lazy { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }

    fun key(): Key = key
}

/** Outcome of DeviceAuth.authorize. */
data class AuthResult(
    val success: Boolean,
    val message: String?,
    val invalidate: Boolean = false,
    val needsSecurityCheck: Boolean = false,
)

/** Hex, two digits a byte. */
fun ByteArray.toHex(lower: Boolean): String =
    joinToString("") { String.format(if (lower) "%02x" else "%02X", it) }
