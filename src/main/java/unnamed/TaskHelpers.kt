package unnamed

import android.graphics.Typeface
import android.os.StrictMode
import android.widget.TextView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Semaphore

/** Holds one permit of [permits], taken when it is made, until [release]. */
class ScopedLock(@JvmField val permits: Semaphore) {
    init {
        permits.acquire()
    }

    fun release() = permits.release()
}

/** Provider of one value. */
fun interface LazyValue {
    fun get(): Any?
}

/** Slot that a [LazyValue] fills once. */
class ProvidedSlot {
    @Volatile @JvmField var state: LazyValue = EMPTY

    /** The slot's waiter, held until the slot is filled. */
    @JvmField var pendingHandler: Any? = null

    companion object {
        @JvmField val EMPTY = LazyValue { null }
    }
}

/** Results that are [pending] until [resolved] is given. */
class PendingResults(@JvmField val resolved: MutableList<Any?>?) {
    @JvmField val pending: MutableList<LazyValue> = ArrayList()
}

/** Priority and StrictMode policy for the thread that runs a task. */
class ThreadConfig(
    @JvmField val threadPriority: Int,
    @JvmField val threadPolicy: StrictMode.ThreadPolicy?,
)

/** Holds the [completion] that a Callable's result goes to. */
class ResultHolder(@JvmField val completion: TaskCompletion)

/** Completion of a task: its result or its error. */
class TaskCompletion : CompletableFuture<Any?>() {
    fun setResult(value: Any?) {
        complete(value)
    }

    fun setException(e: Exception) {
        completeExceptionally(e)
    }
}

/** Puts a loaded typeface on [view]. */
class FontApplier(@JvmField val view: TextView) {
    fun applyTypeface(typeface: Typeface) {
        view.typeface = typeface
    }
}
