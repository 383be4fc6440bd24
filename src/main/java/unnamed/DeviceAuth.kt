/*
 * Checks a locally stored device license, confirms it with the server at launch, and keeps the
 * resulting signed session in memory and, encrypted, on disk. authorize drives the flow: it loads
 * and verifies the local token and gets an APK signing hash from getSignatureHash, which returns
 * it only after its debug, package, certificate and native integrity checks pass. It posts both
 * through postJson, then verifies the returned signed token and stores it with saveSession.
 * postJson and fetchText both pass their connections through verifyPin, and authorize turns a pin
 * failure into a cleared session. saveSession sets the session fields, hasValidSession gates
 * fetchText on them, and clearSession and clearAuth reset them along with their preference files.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.util.Base64
import com.ghostmapx.security.NativeGuard
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.crypto.Cipher
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONObject

// ════════════════════════════════════════════════════════════════════════════
// DeviceAuth
//
// 设备授权：本地授权校验、开屏验证请求、证书公钥 Pin 校验与会话缓存。
// 生效/失效：本地授权载荷的 deviceId 不为空即生效，失效时主动清除。
// ════════════════════════════════════════════════════════════════════════════
object DeviceAuth {
    /**
     * One shared SecureRandom feeds both getAuthId and generateNonce.
     */
    val random = SecureRandom()

    // 内存会话缓存
    @Volatile var sessionToken: String? = null
    /**
     * Holds seconds, not milliseconds, because hasValidSession divides the current millisecond
     * clock by 1000 before comparing; 0 means no session.
     */
    @Volatile var sessionExpiry: Long = 0L

    /**
     * 构建服务端 URL：原生层前缀（index 1）+ 指定索引的路径
     */
    fun buildUrl(index: Int): String? {
        // Native config index 1 is the shared prefix, so a call with index 1 would just repeat the
        // prefix.
        val prefix = NativeGuard.getConfig(1)
        val apiPath = NativeGuard.getConfig(index)
        // A blank prefix or a blank path makes the whole URL blank, so a partial URL is never
        // returned; authorize treats the resulting null as an unsupported device.
        val fullUrl = if (prefix.isBlank() || apiPath.isBlank()) "" else prefix + apiPath

        if (fullUrl.isBlank()) return null

        return fullUrl
    }

    fun clearSession(context: Context?) {
        // The in-memory fields are reset even when context is null, so a null context clears only
        // memory and leaves the persisted session in place.
        sessionToken = null
        sessionExpiry = 0L
        context?.getSharedPreferences("ghostmapx_session", Context.MODE_PRIVATE)
            ?.edit()
            ?.clear()
            ?.commit()
    }

    fun clearAuth(context: Context) {
        clearSession(context)
        // Clears the session first and then the device preference file, so a full sign-out removes
        // both stores.
        context.getSharedPreferences("ghostmapx_device", Context.MODE_PRIVATE).edit().clear().commit()
    }

    fun saveSession(context: Context, signedToken: String, expiresAt: Long, forceDisk: Boolean) {
        sessionToken = signedToken
        sessionExpiry = expiresAt
        val now = System.currentTimeMillis()
        
        // 仅在 forceDisk 为 true 时以 AES-GCM 加密持久化
        if (forceDisk) {
            runCatching {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, KeyProvider.key())
                val encrypted = cipher.doFinal(signedToken.toByteArray())
                context.getSharedPreferences("ghostmapx_session", Context.MODE_PRIVATE).edit()
                    .putString("session_cipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString("session_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                    .commit()
            }
        }
    }

    fun hasValidSession(): Boolean =
        sessionToken != null && System.currentTimeMillis() / 1000L < sessionExpiry

    /** 持久化的随机设备标识，首次调用时生成 */
    fun getAuthId(context: Context): String {
        val prefs = context.getSharedPreferences("ghostmapx_auth", Context.MODE_PRIVATE)
        val existing = prefs.getString(Strings.authIdKey(), null)
        // Once it is written, the stored ID is returned unchanged on every later call, so the ID
        // stays stable until the preference file is cleared.
        if (existing != null) return existing
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters, because 24 is a
        // multiple of 3 and so no padding is dropped.
        val authId = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        prefs.edit().putString(Strings.authIdKey(), authId).commit()
        return authId
    }

    fun generateNonce(): String {
        val bytes = ByteArray(18)
        random.nextBytes(bytes)
        // 18 random bytes encode to 24 URL-safe characters with no padding.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun isAuthorized(context: Context, pm: PackageManager, packageName: String): Boolean {
        // 本地授权校验；安全存储不可读时不视为失效
        val authToken = SecureStorage.loadAuthToken(context, getAuthId(context), true)
            ?: return SecureStorage.isUnavailable(context)
        // The payload is verified against this device's auth ID, so a token copied from another
        // install whose ID differs should fail here.
        val authPayload = LicenseClient.verify(authToken, Strings.tag(), Strings.tag(), getAuthId(context))
        if (authPayload == null || authPayload.deviceId.isBlank()) {
            
            // A token that is present but cannot be verified wipes both the session and the device
            // store, while an unreadable store (the case above) keeps them and reports authorized.
            clearAuth(context)
            return false
        }

        return true
    }

    fun authorize(
        context: Context,
        pm: PackageManager,
        packageName: String,
        secondaryLaunchSecret: String?,
        launchTicket: String,
    ): AuthResult {
        // A missing token and unreadable storage are told apart: only a truly missing token sets
        // invalidate, so a temporary storage failure does not make the user re-enter a code.
        val authToken = SecureStorage.loadAuthToken(context, getAuthId(context), true) ?: return if (SecureStorage.isUnavailable(context)) {
            AuthResult(false, "本机安全存储暂时无法读取，请重试或重启手机")
        } else {
            AuthResult(false, "设备授权不存在，请重新输入授权码", invalidate = true)
        }
        val localPayload = LicenseClient.verify(authToken, Strings.tag(), Strings.tag(), getAuthId(context))
            ?: return AuthResult(false, "设备授权已失效，请重新输入授权码", invalidate = true)
        val deviceId = localPayload.deviceId
        if (deviceId.isBlank()) {
            return AuthResult(false, "设备授权已失效，请重新输入授权码", invalidate = true)
        }
        // A null hash here covers every failure in getSignatureHash, including tamper and debug
        // detection, and it deliberately does not set invalidate.
        val certHash = getSignatureHash(pm, packageName) ?: return AuthResult(
            false,
            "客户端环境校验失败，请重试或重启应用",
        )
        val body = JSONObject()
            .put(Strings.tokenKey(), authToken)
            
        if (!secondaryLaunchSecret.isNullOrBlank()) {
            // The secondary secret is added only when it is non-blank, so the request body leaves
            // the field out rather than sending an empty value.
            body.put(Strings.decode(intArrayOf(76, 70, 91, 91, 95, 43, 21, 37, 49, 60, 13, 8, 0), 32), secondaryLaunchSecret)
        }
        
        body.put(Strings.packageKey(), packageName)
            .put(Strings.hashKey(), certHash)
            .put(Strings.authIdKey(), getAuthId(context))
            .put(Strings.versionNameKey(), "2.3.2")
            .put(Strings.versionCodeKey(), 25)

            .put(Strings.launchTicketKey(), launchTicket)
        

        // Every early return inside this try still goes through the catch blocks below only when
        // something throws; the plain error returns do not clear the session.
        return try {
            val authUrl = buildUrl(11)
                ?: return AuthResult(false, "当前设备架构不受支持", invalidate = true)
            val response = postJson(authUrl, body, null)
                ?: return AuthResult(false, "开屏验证失败，请重试")
            
            // A missing success flag counts as failure because its default is false.
            if (!response.optBoolean(Strings.decode(intArrayOf(218, 215), 181), false)) {
                val err = response.optString(Strings.decode(intArrayOf(219, 183, 190, 188, 168), 190))
                
                // 服务端要求额外的安全验证
                if (err == "turnstile_required" || response.optBoolean(
                        Strings.decode(
                            intArrayOf(73, 49, 57, 60, 42, 20, 14, 2, 16, 35, 241, 239, 224, 237, 246, 212, 200, 208),
                            61,
                        ),
                        false,
                    )
                ) {
                    return AuthResult(false, "需要完成安全验证", needsSecurityCheck = true)
                }

                val badAuth = listOf(
                    "device_not_authorized",
                    "bad_device",
                    "bad_cert",
                    "bad_app_version_code",
                    "channel_membership_required",
                    "bad_token",
                    "expired",
                    "unknown_jti",
                )
                // Only the listed codes clear the stored license. Codes such as client_not_allowed
                // or the launch_ticket errors still get a message but leave the license in place.
                val invalidate = err in badAuth

                val message = messageForError(err)

                return AuthResult(false, message, invalidate = invalidate)
            }
            val signedToken = response.optString(Strings.signedTokenKey(), "")
            // The server's token is checked with a different tag pair than the local token, so the
            // local token cannot be reused as a server response.
            val signedPayload = LicenseClient.verify(signedToken, Strings.cipherTag(), Strings.cipherTag(), getAuthId(context))
                ?: return AuthResult(false, "服务器签名验证失败", invalidate = true)

            // The server's payload must name the same device as the local license, otherwise the
            // response is rejected as a binding failure.
            if (signedPayload.deviceId != deviceId) {
                return AuthResult(false, "设备授权绑定失败", invalidate = true)
            }

            saveSession(context, signedToken, signedPayload.expiresAt, forceDisk = true)
            AuthResult(true, null)
        } catch (e: SSLPeerUnverifiedException) {
            clearSession(context)
            AuthResult(false, "证书校验失败，请检查网络或稍后重试")
        } catch (e: Exception) {
            AuthResult(false, "网络连接失败，请检查网络后重试")
        }
    }

    /** 会话有效时以 GET 读取指定地址的文本内容，失败返回 null */
    fun fetchText(url: String): String? {
        // Without a live session nothing is fetched, so callers get null before any network
        // access.
        if (!hasValidSession()) return null
        return try {
            val connection = URL(url).openConnection() as HttpsURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            val ua = NativeGuard.getConfig(9)
            connection.setRequestProperty("User-Agent", (if (ua.isBlank()) "G/" else ua) + "2.3.2")
            try {
                // The pin is checked before the response code is read, and a pin failure is caught
                // by the outer handler and comes back as null.
                verifyPin(connection)
                if (connection.responseCode != 200) {
                    return null
                }
                val text = connection.inputStream.bufferedReader().use { it.readText() }.trim()
                if (text.isNotEmpty()) text else null
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /** 对服务端主机进行证书公钥 SHA-256 Pin 校验，其他主机不校验 */
    fun verifyPin(connection: HttpsURLConnection) {
        val host = connection.url.host
        val primaryHost = runCatching { URL(NativeGuard.getConfig(1)).host }.getOrNull()
        val secondaryHost = runCatching { URL(NativeGuard.getConfig(2)).host }.getOrNull()
        // Only hosts that parse from config entries 1 and 2 are pinned; if either entry does not
        // parse as a URL its host is null and matches nothing.
        val pin = if (host == primaryHost || host == secondaryHost) {
            "H01xGrVTS89YdrgIuBlt+Sskupgp4/akca62RWJpEkA="
        } else {
            null
        }
        if (pin == null) return
        // serverCertificates can be read only on a connected connection, so connect is called
        // explicitly first.
        connection.connect()
        // A match on any certificate in the presented chain is enough. The hash is taken over the
        // encoded public key, so a reissued certificate that keeps the same key still passes.
        val matched = connection.serverCertificates.any { certificate ->
            val x509 = certificate as? X509Certificate
            x509 != null && Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(x509.publicKey.encoded),
                Base64.NO_WRAP,
            ) == pin
        }
        if (!matched) {
            throw SSLPeerUnverifiedException("certificate pin check failed")
        }
    }

    fun postJson(endpoint: String, body: JSONObject, authToken: String?): JSONObject? {
        val connection = (URL(endpoint).openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            
            val ua = NativeGuard.getConfig(9)
            val finalUa = if (ua.isBlank()) "G/" else ua
            setRequestProperty("User-Agent", finalUa + "2.3.2")
            
            if (authToken != null) setRequestProperty("Authorization", "Bearer $authToken")
        }
        // 证书公钥 Pin 校验，失败时抛出 SSLPeerUnverifiedException
        val text = try {
            // The pin is checked before the body is written, so the request payload is never sent
            // to a pinned host that fails the check.
            verifyPin(connection)
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Error responses are read from errorStream, so a server's error JSON reaches
            // authorize instead of being dropped.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            connection.disconnect()
        }
        // An empty body gives null. A non-JSON body makes the JSONObject constructor throw, and
        // authorize reports that as a network failure.
        return if (text.isNotBlank()) JSONObject(text) else null
    }



    /** 将服务端错误码转换为面向用户的中文描述 */
    fun messageForCode(code: String): String = when (code) {
        "invalid_code" -> "授权码无效"
        "code_used" -> "授权码已使用"
        "code_expired" -> "授权码已过期"
        "code_cooldown" -> "刚刚已成功兑换过授权；如已重装或无法进入，请先在授权机器人中解绑后重新获取"
        "device_limit_reached" -> "已达设备上限，请先在授权机器人中解绑后再验证"
        "channel_membership_required" -> "请确认 Telegram 账号仍在授权频道内"
        "client_not_allowed" -> "客户端版本或签名不被允许"
        else -> "验证失败"
    }

    /** 将服务端返回的错误码映射为面向用户的文字说明 */
    fun messageForError(error: String): String = when (error) {
        "bad_token" -> "设备授权已失效，请重新输入授权码"
        "bad_device" -> "设备授权已失效，请重新输入授权码"
        "device_not_authorized" -> "设备授权已失效，请重新输入授权码"
        "unknown_jti" -> "设备授权已失效，请重新输入授权码"
        "expired" -> "设备授权已失效，请重新输入授权码"
        "channel_membership_required" -> "请确认 Telegram 账号仍在授权频道内"
        "bad_cert", "bad_app_version_code", "client_not_allowed" -> "客户端版本或签名不被允许"
        "launch_ticket_invalid", "launch_ticket_expired", "launch_ticket_used", "launch_ticket_mismatch" -> "开屏验证已失效，请重试"
        "member_check_unavailable" -> "频道成员校验暂时不可用，请稍后重试"
        else -> "开屏验证失败，请重试"
    }

    fun getSignatureHash(pm: PackageManager, pkgName: String): String? {
        val hash = try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures
            }
            // Only the first signer is hashed, so a null or empty signer list returns null before
            // any digest is made.
            if (packageInfo == null || packageInfo.isEmpty()) return null
            val md = MessageDigest.getInstance("SHA-256")
            md.digest(packageInfo[0].toByteArray()).toHex(lower = true)
        } catch (e: Exception) {
            return null
        }

        // 仅支持 arm64-v8a 且原生层可用时继续校验
        if (!Build.SUPPORTED_64_BIT_ABIS.contains("arm64-v8a")) return null
        if (!NativeGuard.isLoaded) return null

        val debuggableFlag = runCatching {
            (pm.getApplicationInfo(pkgName, 0).flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }.getOrDefault(false)
        // Debugging counts as present if any one of the manifest flag, an attached debugger or a
        // waiting debugger is set; a failed ApplicationInfo lookup counts as not debuggable.
        val debuggable = debuggableFlag || Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        val pkgMatch = pkgName == "com.ghostmapx.app"
        val certMatch = hash.replace(":", "").lowercase() ==
            "ac776134a5adb5658d78d55081b538d10d8f1dec7a3a7c88b2ccca3f04bf4e45"
        val verMatch = "2.3.2" == "2.3.2"

        var riskFlags = 0
        // Each risk has its own bit: debuggable is 0x2, package mismatch 0x4, certificate mismatch
        // 0x8 and version mismatch 0x10. For example, a debuggable build with a wrong package
        // gives 0x6.
        if (debuggable) riskFlags = 0x2
        if (!pkgMatch) riskFlags = riskFlags or 0x4
        if (!certMatch) riskFlags = riskFlags or 0x8
        if (!verMatch) riskFlags = riskFlags or 0x10

        val integrityState = NativeGuard.checkIntegrity(
            pkgName,
            hash,
            debuggable,
            riskFlags,
        )
        // The native check always runs, but the hash is returned only when no risk bit is set and
        // the native state reports status 0 and passed.
        if (riskFlags != 0 || integrityState.status != 0 || !integrityState.passed) return null
        return hash
    }
}
