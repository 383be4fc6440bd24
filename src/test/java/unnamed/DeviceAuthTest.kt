/*
 * Tests DeviceAuth against the Robolectric application context, reading its two preference files
 * directly: the device file holds the token under the auth id, the session file holds the
 * encrypted session. Configuration comes from the nativeguard.config.<index> system properties,
 * which are cleared after each test, and the cached session is cleared before each one. The cases
 * cover authorization answers for missing, refused and unreadable tokens, the session cache, the
 * auth id and nonce, error-code messages, URL building, HTTPS requests and the signature hash.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.UserManager
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceAuthTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val device get() = context.getSharedPreferences("ghostmapx_device", Context.MODE_PRIVATE)
    private val session get() = context.getSharedPreferences("ghostmapx_session", Context.MODE_PRIVATE)

    @Before
    fun clear() = DeviceAuth.clearSession(context)

    @After
    fun clearConfig() {
        // Removes the URL prefix and path that some tests set, so they do not reach later tests.
        System.clearProperty("nativeguard.config.1")
        System.clearProperty("nativeguard.config.5")
    }

    private fun authorize() =
        DeviceAuth.authorize(context, context.packageManager, context.packageName, null, DeviceAuth.generateNonce())

    /**
     * Stores a token under this device's auth id, where SecureStorage.loadAuthToken reads it.
     */
    private fun storeToken() = device.edit().putString(DeviceAuth.getAuthId(context), "token").commit()

    /**
     * Marks the user as locked, so SecureStorage.isUnavailable is true and the token is not read.
     */
    private fun lockStorage() =
        shadowOf(context.getSystemService(UserManager::class.java)).setUserUnlocked(false)

    @Test
    fun authorizeAnswersForMissingRefusedAndLockedToken() {
        // No token: invalidate is set; a stored but refused token: also invalidate; a locked
        // storage: no invalidate, so the stored token is kept for a retry.
        assertEquals(AuthResult(false, "设备授权不存在，请重新输入授权码", invalidate = true), authorize())
        storeToken()
        assertEquals(AuthResult(false, "设备授权已失效，请重新输入授权码", invalidate = true), authorize())
        lockStorage()
        assertEquals(AuthResult(false, "本机安全存储暂时无法读取，请重试或重启手机"), authorize())
    }

    @Test
    fun isAuthorizedWipesRefusedTokenAndTrustsLockedStorage() {
        storeToken()
        // A refused token is wiped from the device preferences, while a locked storage counts as
        // authorized.
        assertFalse(DeviceAuth.isAuthorized(context, context.packageManager, context.packageName))
        assertTrue(device.all.isEmpty())
        lockStorage()
        assertTrue(DeviceAuth.isAuthorized(context, context.packageManager, context.packageName))
    }

    @Test
    fun sessionIsCachedEncryptedAndCleared() {
        val now = System.currentTimeMillis() / 1000L
        // forceDisk writes the session to disk as a cipher text and an IV; the signed token must
        // not appear in clear.
        DeviceAuth.saveSession(context, "signed", now + 60, forceDisk = true)
        assertTrue(DeviceAuth.hasValidSession())
        assertEquals(setOf("session_cipher", "session_iv"), session.all.keys)
        assertFalse(session.all.values.contains("signed"))
        DeviceAuth.clearSession(context)
        assertFalse(DeviceAuth.hasValidSession())
        assertTrue(session.all.isEmpty())
        // An expiry one second in the past does not give a valid session.
        DeviceAuth.saveSession(context, "signed", now - 1, forceDisk = false)
        assertFalse(DeviceAuth.hasValidSession())
    }

    @Test
    fun authIdIsStableAndNonceFresh() {
        val id = DeviceAuth.getAuthId(context)
        // The auth id has 32 characters and stays the same between calls; the nonce has 24
        // characters and differs on each call.
        assertEquals(32, id.length)
        assertEquals(id, DeviceAuth.getAuthId(context))
        val nonce = DeviceAuth.generateNonce()
        assertEquals(24, nonce.length)
        assertNotEquals(nonce, DeviceAuth.generateNonce())
    }

    @Test
    fun errorCodesMapToMessages() {
        assertEquals("授权码已使用", DeviceAuth.messageForCode("code_used"))
        assertEquals("验证失败", DeviceAuth.messageForCode("other"))
        assertEquals("客户端版本或签名不被允许", DeviceAuth.messageForError("bad_cert"))
        assertEquals("开屏验证已失效，请重试", DeviceAuth.messageForError("launch_ticket_used"))
        assertEquals("开屏验证失败，请重试", DeviceAuth.messageForError("other"))
    }

    @Test
    fun buildUrlJoinsPrefixAndPathOrGivesNull() {
        // buildUrl(5) joins the prefix in config entry 1 with the path in entry 5; with no entry
        // 11 set, buildUrl(11) gives null.
        System.setProperty("nativeguard.config.1", "https://host.test")
        System.setProperty("nativeguard.config.5", "/status")
        assertEquals("https://host.test/status", DeviceAuth.buildUrl(5))
        assertNull(DeviceAuth.buildUrl(11))
    }

    @Test
    fun requestsNeedSessionAndPassPinCheckOnlyForConfiguredHosts() {
        val dir = File(System.getProperty("java.io.tmpdir"), "auth-test-" + System.nanoTime())
        val store = File(dir.apply { mkdirs() }, "k.p12")
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
            "-alias", "k", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
            "-keystore", store.path, "-storepass", "secret", "-storetype", "PKCS12",
        ).inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(
            KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
            null,
        )
        // Binds to the loopback address on a free port and answers every path with {"ok":true}.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val body = "{\"ok\":true}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // HttpsURLConnection then trusts the test certificate; the previous factory is restored in
        // finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        try {
            val port = server.address.port
            val url = "https://localhost:$port/status"
            // Without a session, fetchText gives null; after saveSession the same request returns
            // the body, and postJson parses the reply.
            assertNull(DeviceAuth.fetchText(url))
            DeviceAuth.saveSession(context, "signed", System.currentTimeMillis() / 1000L + 60, forceDisk = false)
            assertEquals("{\"ok\":true}", DeviceAuth.fetchText(url))
            assertTrue(DeviceAuth.postJson(url, JSONObject(), "signed")!!.getBoolean("ok"))
            // Once the server's origin is the configured prefix, the same requests are refused:
            // fetchText gives null and postJson without a token throws SSLPeerUnverifiedException.
            System.setProperty("nativeguard.config.1", "https://localhost:$port")
            assertNull(DeviceAuth.fetchText(url))
            assertThrows(SSLPeerUnverifiedException::class.java) { DeviceAuth.postJson(url, JSONObject(), null) }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
            server.stop(0)
            dir.deleteRecursively()
        }
    }

    @Test
    fun signatureHashIsRefusedEvenWithASigner() {
        @Suppress("DEPRECATION")
        val info = PackageInfo().apply {
            packageName = context.packageName
            signatures = arrayOf(Signature(byteArrayOf(1, 2, 3)))
        }
        // The package has a signer, yet getSignatureHash still gives null.
        shadowOf(context.packageManager).installPackage(info)
        assertNull(DeviceAuth.getSignatureHash(context.packageManager, context.packageName))
    }
}
