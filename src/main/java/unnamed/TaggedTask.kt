/*
 * Runs one of eleven small jobs from a single Runnable, picking the branch by tag and casting
 * target and payload to the types that branch expects, so a tag paired with the wrong objects
 * fails with ClassCastException. The branches cover releasing a lock after a task, filling a
 * one-shot slot, collecting results, setting up a thread, completing a callable, updating
 * MainActivity after a mock start or a search, checking a session over HTTPS, scheduling a
 * jittered ContextTask, and applying a typeface. The session check does its network work wherever
 * it runs and hands its outcome to the main handler as a StatusUpdate.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import com.ghostmapx.app.MainActivity
import com.ghostmapx.app.R
import com.ghostmapx.security.NativeGuard

import java.net.URL
import java.util.Random
import java.util.concurrent.Callable

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException

/** Runnable that performs one of several small tasks, chosen by [tag]. */
class TaggedTask(
    @JvmField val target: Any,
    @JvmField val tag: Int,
    @JvmField val payload: Any,
) : Runnable {
    override fun run() {
        when (tag) {
            0 -> {
                val lock = target as ScopedLock
                val task = payload as Runnable
                // The finally block releases the lock even when the task throws, and the exception
                // still propagates to the caller.
                try {
                    task.run()
                } finally {
                    lock.release()
                }
            }
            1 -> {
                val slot = target as ProvidedSlot
                val provider = payload as LazyValue
                // The EMPTY check is an identity comparison made outside the lock, and any second
                // call finds a non-EMPTY state and throws.
                if (slot.state !== ProvidedSlot.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                synchronized(slot) {
                    // Under the slot's monitor, pendingHandler is cleared before the provider
                    // becomes the state, so both changes appear together to code that synchronizes
                    // on the slot.
                    slot.pendingHandler = null
                    slot.state = provider
                }
            }
            2 -> {
                val results = target as PendingResults
                val provider = payload as LazyValue
                synchronized(results) {
                    // A null resolved list means the provider is queued in pending; otherwise
                    // get() is evaluated right away while the results monitor is still held.
                    if (results.resolved == null) {
                        results.pending.add(provider)
                    } else {
                        results.resolved.add(provider.get())
                    }
                }
            }
            3 -> {
                val config = target as ThreadConfig
                // Priority and policy are set on the current thread before the payload runs, so
                // the payload inherits both; a null policy leaves the existing one in place.
                Process.setThreadPriority(config.threadPriority)
                config.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                (payload as Runnable).run()
            }
            4 -> {
                val callable = target as Callable<*>
                val holder = payload as ResultHolder
                try {
                    // Any Exception from call() goes to setException instead of escaping run(),
                    // but Errors are not caught.
                    holder.completion.setResult(callable.call())
                } catch (ex: Exception) {
                    holder.completion.setException(ex)
                }
            }
            5 -> {
                val activity = target as MainActivity
                val result = payload as StartOutcome
                activity.setLoading(false)
                if (result.success) {
                    activity.isMocking = true
                    activity.updateMockButton(true)
                    activity.updateStatus()
                    // On success the tick counter restarts at zero and TickTask(9, activity) is
                    // posted to the main handler one second later.
                    activity.tickCount = 0
                    activity.tickTask = TickTask(9, activity)
                    activity.mainHandler.postDelayed(activity.tickTask!!, 1000)
                    Toast.makeText(activity, "✓ 位置模拟已开启", Toast.LENGTH_SHORT).show()
                } else {
                    activity.isMocking = false
                    activity.updateStatus()
                    activity.updateMockButton(false)
                    // On failure the toast shows result.message, or a fixed fallback text when
                    // that is null.
                    Toast.makeText(activity, result.message ?: "✗ 开启失败", Toast.LENGTH_SHORT).show()
                }
            }
            6 -> {
                val activity = target as MainActivity
                val items = payload as List<SearchItem>
                // An empty result list hides the list view and shows a toast instead of setting an
                // empty adapter.
                if (items.isEmpty()) {
                    activity.searchResultsList.setVisibility(View.GONE)
                    Toast.makeText(activity, "未找到结果", Toast.LENGTH_SHORT).show()
                } else {
                    val displayList = items.map { it.label }
                    val adapter = ArrayAdapter(
                        activity,
                        R.layout.item_search_result,
                        R.id.resultText,
                        displayList,
                    )
                    activity.searchResultsList.setAdapter(adapter)
                    // The full SearchItem list is stored as the view's tag beside the label-only
                    // adapter; map keeps order, so position n in the adapter is items[n].
                    activity.searchResultsList.setTag(items)
                    activity.searchResultsList.setVisibility(View.VISIBLE)
                }
            }
            7 -> {
                val activity = target as MainActivity
                val error = payload as Exception
                Toast.makeText(activity, "搜索失败: " + error.message, Toast.LENGTH_SHORT).show()
            }
            8 -> {
                val m = target as MainActivity
                val t = payload as TickTask
                val appCtx = m.applicationContext
                val pm = m.packageManager
                val pkgName = m.packageName
                // The token is read only when hasValidSession() is true, and a null token sends
                // the first branch below.
                val token = if (DeviceAuth.hasValidSession()) DeviceAuth.sessionToken else null
                val newStatus =
                    when {
                        // No session token: clear whatever session is left
                        token == null -> {
                            DeviceAuth.clearSession(appCtx)
                            TokenStatus.INVALID
                        }

                        // Signature check failed: clear the token
                        DeviceAuth.getSignatureHash(pm, pkgName) == null -> {
                            DeviceAuth.clearSession(appCtx)
                            TokenStatus.INVALID
                        }

                        else -> {
                            try {
                                // The server decides validity from the Bearer token
                                val urlStr = DeviceAuth.buildUrl(5)
                                var st = TokenStatus.INVALID
                                // A null URL skips the request, and the status stays INVALID.
                                if (urlStr != null) {
                                    val conn = URL(urlStr).openConnection() as HttpsURLConnection
                                    conn.connectTimeout = 5000
                                    conn.readTimeout = 5000
                                    conn.setRequestProperty("Authorization", "Bearer $token")
                                    // A blank config value is replaced by the "G/" prefix before
                                    // the suffix is appended.
                                    val u = NativeGuard.getConfig(9)
                                    conn.setRequestProperty(
                                        "User-Agent",
                                        (u.takeUnless { it.isBlank() } ?: "G/") + "2.3.2",
                                    )
                                    // verifyPin runs on the connection before responseCode is
                                    // read, and disconnect happens in finally whether or not
                                    // either call throws.
                                    val code = try {
                                        DeviceAuth.verifyPin(conn)
                                        conn.responseCode
                                    } finally {
                                        conn.disconnect()
                                    }
                                    // The code is mapped as follows: 200 gives VALID; 401 or 403
                                    // clears the session and gives INVALID; anything else, such as
                                    // 500, gives NETWORK_ERROR and keeps the session.
                                    if (code == 200) {
                                        System.currentTimeMillis()
                                        st = TokenStatus.VALID
                                    } else if (code == 401 || code == 403) {
                                        // Server rejected the token: clear it
                                        DeviceAuth.clearSession(appCtx)
                                        st = TokenStatus.INVALID
                                    } else {
                                        st = TokenStatus.NETWORK_ERROR
                                    }
                                }
                                st
                            } catch (e: SSLPeerUnverifiedException) {
                                // Peer verification failed: clear the token
                                DeviceAuth.clearSession(appCtx)
                                TokenStatus.INVALID
                            } catch (_: Exception) {
                                TokenStatus.NETWORK_ERROR
                            }
                        }
                    }
                // Every path ends here, posting the status together with the TickTask to the main
                // handler.
                m.mainHandler.post(StatusUpdate(newStatus, m, t, 1))
            }
            9 -> {
                val handler =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Handler.createAsync(Looper.getMainLooper())
                    } else {
                        Handler(Looper.getMainLooper())
                    }
                // The delay falls between 5000 and 5999 ms; for example, a jitter of 250 gives
                // 5250 ms.
                val jitter = Random().nextInt(1000)
                handler.postDelayed(ContextTask(payload as Context, 1), (jitter + 5000).toLong())
            }
            else -> {
                // This branch handles every tag outside 0 to 9, not just one value.
                val applier = target as FontApplier
                val typeface = payload as Typeface
                applier.applyTypeface(typeface)
            }
        }
    }
}
