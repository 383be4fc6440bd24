package unnamed

import android.content.Context
import android.widget.Toast
import com.ghostmapx.app.MainActivity

/** A place chosen from the search. */
class SearchItem(@JvmField val label: String, @JvmField val latitude: Double, @JvmField val longitude: Double)

/** Outcome of a request to start mocking. */
class StartOutcome(@JvmField val success: Boolean, @JvmField val message: String?)

enum class TokenStatus { VALID, INVALID, NETWORK_ERROR }

/** The task of [tag] run on [payload]: TickTask(9, activity) schedules the next token check. */
class TickTask(@JvmField val tag: Int, @JvmField val payload: Any) : Runnable {
    override fun run() = TaggedTask(payload, tag, payload).run()
}

/** Task on [context]; with tag 1, the heartbeat's token check, handed to the activity's worker. */
class ContextTask(@JvmField val context: Context, @JvmField val tag: Int) : Runnable {
    override fun run() {
        if (tag != 1) return
        val activity = context as MainActivity
        if (activity.isMocking) activity.worker.execute(TaggedTask(activity, 8, activity.tickTask!!))
    }
}

/** Applies a token check's [status] on the main thread; with tag 1, stops mocking or runs [next]. */
class StatusUpdate(
    @JvmField val status: TokenStatus,
    @JvmField val activity: MainActivity,
    @JvmField val next: TickTask,
    @JvmField val tag: Int,
) : Runnable {
    override fun run() {
        if (tag != 1 || !activity.isMocking) return
        if (status == TokenStatus.INVALID) {
            activity.stopMocking()
            Toast.makeText(activity, "授权已失效，位置模拟已停止", Toast.LENGTH_SHORT).show()
        } else {
            activity.tickCount++
            activity.pushLocation()
            activity.updateStatus()
            next.run()
        }
    }
}
