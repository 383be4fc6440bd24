/*
 * Checks TaggedTask's handling of each int tag, one test per tag, by building a target, a tag and
 * a payload and then running the task. Tag 0 holds a ScopedLock around a Runnable, tag 1 fills a
 * ProvidedSlot once, tag 2 queues or appends through PendingResults, tag 3 applies a ThreadConfig,
 * tag 4 completes a ResultHolder from a Callable, and tag 42 puts a typeface on a view through
 * FontApplier.
 */
package unnamed

import android.graphics.Typeface
import android.os.Process
import android.os.StrictMode
import android.widget.TextView
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaggedTaskTest {
    @Test
    fun lockIsReleasedWhenTheTaskThrows() {
        val permits = Semaphore(1)
        // ScopedLock takes the permit when it is made, so none is left before run; the permit must
        // come back even though the payload throws.
        val task = TaggedTask(ScopedLock(permits), 0, Runnable { throw IllegalStateException("boom") })
        assertEquals(0, permits.availablePermits())
        assertThrows(IllegalStateException::class.java) { task.run() }
        assertEquals(1, permits.availablePermits())
    }

    @Test
    fun slotIsProvidedOnce() {
        // Filling the slot replaces EMPTY with the provider and clears the waiter; a second fill
        // throws and leaves the first provider in place.
        val slot = ProvidedSlot().apply { pendingHandler = Any() }
        val provider = LazyValue { "value" }
        TaggedTask(slot, 1, provider).run()
        assertSame(provider, slot.state)
        assertNull(slot.pendingHandler)
        assertThrows(IllegalStateException::class.java) { TaggedTask(slot, 1, LazyValue { "other" }).run() }
        assertSame(provider, slot.state)
    }

    @Test
    fun providerIsQueuedUntilResolvedThenAppended() {
        val provider = LazyValue { "value" }
        // With no resolved list the provider is only queued; with a resolved list its value is
        // appended at once, after "first", and nothing stays pending.
        val pending = PendingResults(null)
        TaggedTask(pending, 2, provider).run()
        assertEquals(listOf(provider), pending.pending)
        val resolved = PendingResults(mutableListOf("first"))
        TaggedTask(resolved, 2, provider).run()
        assertEquals(listOf("first", "value"), resolved.resolved)
        assertTrue(resolved.pending.isEmpty())
    }

    @Test
    fun payloadRunsWithPriorityAndPolicySet() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        var seen: List<Any>? = null
        val payload = Runnable {
            seen = listOf(Process.getThreadPriority(Process.myTid()), StrictMode.getThreadPolicy().toString())
        }
        // Runs on a fresh thread, so the changed priority and StrictMode policy do not stay on the
        // test thread.
        thread { TaggedTask(ThreadConfig(Process.THREAD_PRIORITY_BACKGROUND, policy), 3, payload).run() }.join()
        assertEquals(listOf(Process.THREAD_PRIORITY_BACKGROUND, policy.toString()), seen)
    }

    @Test
    fun callableCompletesWithValueOrError() {
        val done = TaskCompletion()
        // The Callable's value 42 completes the future; a thrown IOException completes it
        // exceptionally and reaches get() as the cause of an ExecutionException.
        TaggedTask(Callable { 42 }, 4, ResultHolder(done)).run()
        assertEquals(42, done.get())
        val failed = TaskCompletion()
        TaggedTask(Callable { throw java.io.IOException("down") }, 4, ResultHolder(failed)).run()
        val error = assertThrows(ExecutionException::class.java) { failed.get() }
        assertEquals("down", error.cause!!.message)
    }

    @Test
    fun otherTagsPutTheTypefaceOnTheView() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // 42 is none of the tags 0 to 4, so the task sets the typeface on the view.
        TaggedTask(FontApplier(view), 42, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, view.typeface)
    }
}
