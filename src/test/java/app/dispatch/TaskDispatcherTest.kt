/*
 * Runs TaskDispatcher with each id on a payload of the type that id expects, under Robolectric,
 * and checks the visible effect. The last test uses 99, an id outside 0 to 14, and expects the
 * activity to be recreated. Several tests run a task twice to show that a second run does nothing
 * or acts on changed state.
 */
package app.dispatch

import activity.FullyDrawnExecutor
import activity.FullyDrawnNotifier
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import connectivity.Connectivity
import connectivity.ConnectivityReceiver
import executors.SerialExecutor
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.EventSink
import io.flutter.plugin.platform.m_2
import io.flutter.plugin.platform.w_2
import jobs.QueuedTask
import messaging.PendingIntentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import scheduler.TaskQueue
import startup.DeferredInit
import support.PendingAction
import support.PreferenceQueue
import tasks.PendingTask
import workers.WorkTask
import java.util.ArrayDeque
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun task0PrefetchesTheFontManager() {
        val jni = FlutterJNI()
        TaskDispatcher(0, LoaderTask(EngineLoader(jni))).run()
        assertTrue(jni.fontManagerPrefetched)
    }

    @Test(expected = ClassCastException::class)
    fun task1AcceptsOnlyAPendingTask() {
        // This call passes; the next one's String payload fails the cast, which is the expected
        // exception.
        TaskDispatcher(1, PendingTask()).run()
        TaskDispatcher(1, "not a task").run()
    }

    @Test
    fun task2StartsTheInitialisation() {
        var ran = false
        TaskDispatcher(2, DeferredInit { ran = true }).run()
        assertTrue(ran)
    }

    @Test
    fun task3SendsPauseAndStopOnlyWhenTheirCountersAreZero() {
        val owner = ProcessLifecycleOwner()
        owner.registry.currentState = Lifecycle.State.RESUMED
        val events = ArrayList<Lifecycle.Event>()
        owner.registry.addObserver(LifecycleEventObserver { _, event -> events.add(event) })
        // An observer added to a RESUMED registry is replayed ON_CREATE, ON_START and ON_RESUME;
        // clearing them leaves only task 3's events.
        events.clear()

        owner.resumedCounter = 1
        owner.pauseSent = false
        // One activity is still resumed, so nothing is sent.
        TaskDispatcher(3, owner).run()
        assertEquals(emptyList<Lifecycle.Event>(), events)

        owner.resumedCounter = 0
        owner.startedCounter = 1
        // The resumed count is 0 but one activity is still started: only ON_PAUSE goes out.
        TaskDispatcher(3, owner).run()
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE), events)

        owner.startedCounter = 0
        // Both counters are now 0, so ON_STOP follows and stopSent records it.
        TaskDispatcher(3, owner).run()
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), events)
        assertTrue(owner.stopSent)
    }

    @Test
    fun task4RunsTheRunnableOnceAndClearsIt() {
        var runs = 0
        val executor = FullyDrawnExecutor()
        executor.currentRunnable = Runnable { runs++ }
        TaskDispatcher(4, executor).run()
        // The first run cleared currentRunnable, so this run finds nothing to run.
        TaskDispatcher(4, executor).run()
        assertEquals(1, runs)
        assertNull(executor.currentRunnable)
    }

    @Test
    fun task5ReportsOnceAndNotWhileAReporterIsPending() {
        var reports = 0
        val notifier = FullyDrawnNotifier { reports++ }
        notifier.pendingReporters = 1
        // A pending reporter holds the report back.
        TaskDispatcher(5, notifier).run()
        assertEquals(0, reports)
        notifier.pendingReporters = 0
        TaskDispatcher(5, notifier).run()
        // reported is already true, so the callback does not run a second time.
        TaskDispatcher(5, notifier).run()
        assertEquals(1, reports)
    }

    @Test
    fun task6RunsWorkTasksInOrderOnTheSerialExecutor() {
        val backing = ArrayDeque<Runnable>()
        // The backing executor only collects runnables, so the test decides when each one runs.
        val serial = SerialExecutor(Executor { backing.add(it) })
        val order = ArrayList<Int>()
        TaskDispatcher(6, WorkTask(serial) { order.add(1) }).run()
        TaskDispatcher(6, WorkTask(serial) { order.add(2) }).run()
        // One at a time: the second is handed on only once the first has run.
        assertEquals(1, backing.size)
        // Each run hands the next task on through scheduleNext, so the loop sees them one by one.
        while (backing.isNotEmpty()) backing.poll().run()
        assertEquals(listOf(1, 2), order)
    }

    @Test
    fun tasks7And8SetTheFlagAndPerformTheAction() {
        val platform = m_2()
        TaskDispatcher(7, platform).run()
        assertEquals(false, platform.flag)
        var performed = false
        TaskDispatcher(8, w_2(PendingAction { performed = true })).run()
        assertTrue(performed)
    }

    @Test
    fun task11DrainsInOrderAndStopsAtAnActiveTask() {
        val queue = TaskQueue()
        val ran = ArrayList<String>()
        val c = QueuedTask { ran.add("c") }
        queue.pendingTasks.add(QueuedTask { ran.add("a") })
        // b marks c active in the middle of the drain, so the drain stops before c and leaves it
        // pending.
        queue.pendingTasks.add(QueuedTask { ran.add("b"); queue.activeTask = c })
        queue.pendingTasks.add(c)
        TaskDispatcher(11, queue).run()
        assertEquals(listOf("a", "b"), ran)
        assertEquals(listOf(c), queue.pendingTasks)
        queue.activeTask = null
        // With no active task, this run drains c.
        TaskDispatcher(11, queue).run()
        assertEquals(listOf("a", "b", "c"), ran)
        assertTrue(queue.pendingTasks.isEmpty())
    }

    @Test
    fun task12SendsTheNetworkTypes() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The active network reports only wifi, so the first send is [wifi].
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        val sink = EventSink()
        val receiver = ConnectivityReceiver(sink, Connectivity(manager))
        TaskDispatcher(12, receiver).run()
        // With no active network, the second send is [none].
        shadowOf(manager).setActiveNetworkInfo(null)
        TaskDispatcher(12, receiver).run()
        assertEquals(listOf(listOf("wifi"), listOf("none")), sink.sent)
    }

    @Test
    fun task13WritesTheQueueToPreferences() {
        val preferences = context.getSharedPreferences("queue", Context.MODE_PRIVATE)
        TaskDispatcher(13, PreferenceQueue(ArrayDeque(listOf("a", "b")), preferences, "topics", ",")).run()
        // Every item is followed by the separator, the last one included: a and b give "a,b,".
        assertEquals("a,b,", preferences.getString("topics", null))
    }

    @Test
    fun task14CompletesTheResultAndWarns() {
        val pending = PendingIntentResult(Intent("com.example.MESSAGE"))
        TaskDispatcher(14, pending).run()
        assertTrue(pending.result.isDone)
        // Exactly one entry under this tag, and it names the intent's action.
        val log = ShadowLog.getLogsForTag("FirebaseMessaging").single()
        assertTrue(log.msg.contains("com.example.MESSAGE"))
    }

    @Test
    fun otherIdsRecreateTheActivityUnlessItIsFinishing() {
        var created = 0
        context.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { created++ }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TaskDispatcher(99, activity).run()
        shadowOf(Looper.getMainLooper()).idle()
        // setup creates the activity once; recreation creates a second instance once the main
        // looper has run its posted work.
        assertEquals(2, created)

        val finishing = Robolectric.buildActivity(Activity::class.java).setup().get()
        finishing.finish()
        TaskDispatcher(99, finishing).run()
        shadowOf(Looper.getMainLooper()).idle()
        // The finishing activity is not recreated: only its own setup raises the count, from 2 to
        // 3.
        assertEquals(3, created)
        // Recreation did not mark the first instance as finishing.
        assertFalse(activity.isFinishing)
    }
}
