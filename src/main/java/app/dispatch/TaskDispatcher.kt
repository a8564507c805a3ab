package app.dispatch

import startup.DeferredInit

import tasks.PendingTask

import netinfo.NetworkTypes

import android.app.Activity
import android.os.Build
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.gson.reflect.TypeToken

import com.posthog.PostHogEvent

import activity.FullyDrawnExecutor
import activity.FullyDrawnNotifier

import workers.WorkTask
import executors.SerialExecutor
import dispatchers.WorkRunnable

import io.flutter.plugin.platform.m_2

import support.PendingAction
import support.PreferenceQueue

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.NoSuchElementException

import analytics.ApiException
import analytics.EventQueue
import analytics.LegacyEventsSender
import analytics.QueueFile
import analytics.QueueIterator

import utils.SafeIo

import queuefile.QueueFileBuilder

import scheduler.TaskQueue

import connectivity.ConnectivityReceiver

import messaging.PendingIntentResult

import compat.RecreateCallbacks
import compat.RecreateReflection

import runners.CallbackRunnable

/**
 * Runs one of several small tasks on [payload]; [taskId] picks which one.
 */
class TaskDispatcher(
    @JvmField val taskId: Int,
    @JvmField val payload: Any?
) : java.lang.Runnable {

    /**
     * Each branch first casts payload to the type that branch expects, so a payload of the wrong
     * type throws ClassCastException before any work is done. Because the run blocks are inline, a
     * bare return inside one leaves this whole method, while return@run only leaves that block.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                run {
                    // The loader is cast to EngineLoader so that its FlutterJNI handle can
                    // prefetch the default font manager; nothing else is touched.
                    val loaderTask = payload as LoaderTask
                    val flutterJni = (loaderTask.loader as EngineLoader).flutterJni
                    flutterJni.prefetchDefaultFontManager()
                }
            }
            1 -> {
                run {
                    // Only checks that the payload is a PendingTask.
                    payload as PendingTask
                }
            }
            2 -> {
                run {
                    val task = payload as DeferredInit
                    task.start()
                }
            }
            3 -> {
                run {
                    // Read both counters on the owner at the time this runs, so activity that
                    // resumed or started again after scheduling cancels the matching event.
                    val owner = payload as ProcessLifecycleOwner
                    val resumed = owner.resumedCounter
                    val registry = owner.registry
                    // The pause flag is set before the stop check below so that one pass can send
                    // both events. For example, with resumed 0 and started 0 both ON_PAUSE and
                    // ON_STOP go out; with resumed 0 and started 1 only ON_PAUSE is sent.
                    if (resumed == 0) { owner.pauseSent = true; registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE) }
                    // ON_STOP is only sent after a pause has been recorded, which keeps the
                    // registry's event order as pause, then stop.
                    if (owner.startedCounter == 0 && owner.pauseSent) {
                        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                        owner.stopSent = true
                    }
                }
            }
            4 -> {
                run {
                    val executor = payload as FullyDrawnExecutor
                    val runnable = executor.currentRunnable
                    // The stored runnable is cleared only after it finishes, so if it throws it
                    // stays set.
                    if (runnable != null) {
                        runnable.run()
                        executor.currentRunnable = null
                    }
                }
            }
            5 -> {
                run {
                    val notifier = payload as FullyDrawnNotifier
                    FullyDrawnNotifier.report(notifier)
                }
            }
            6 -> {
                run {
                    val task = payload as WorkTask
                    // The task is wrapped with the fixed id 22 and handed to its own serial
                    // executor, so it runs there in submission order rather than on this thread.
                    val runnable = WorkRunnable(22, task)
                    (task.executor as SerialExecutor).execute(runnable)
                }
            }
            7 -> {
                run {
                    val dispatcher = payload as m_2
                    dispatcher.e(false)
                }
            }
            8 -> {
                run {
                    // The dispatcher's Q is cast to PendingAction before perform is called, so a
                    // different value there throws before any action runs.
                    val dispatcher = payload as io.flutter.plugin.platform.w_2
                    val action = (dispatcher.Q as PendingAction)
                    action.perform()
                }
            }
            9 -> {
                run {
                    // Flushes the queue while the network is up.
                    val queue = payload as EventQueue
                    val analytics = queue.config
                    val networkChecker = analytics.networkStatus
                    val shouldFlush: Boolean
                    // With no network checker configured the flush goes ahead, so only an explicit
                    // disconnected report skips it.
                    if (networkChecker != null && !networkChecker.isConnected()) {
                        analytics.logger.log("Network isn't connected.")
                        shouldFlush = false
                    } else {
                        shouldFlush = true
                    }
                    val isFlushing = queue.isFlushing
                    // When the network is down the flag is cleared without scheduling another
                    // flush.
                    if (!shouldFlush) {
                        isFlushing.set(false)
                    } else {
                        try {
                            // Batches are sent until the event queue is empty, and the retry count
                            // goes back to 0 only after every batch has succeeded.
                            while (!queue.events.isEmpty()) {
                                queue.flushBatch()
                            }
                            queue.retryCount = 0
                        } catch (e: Throwable) {
                            // If the logging call itself throws, retry stays false, the finally
                            // block schedules a non-retry flush, and that exception leaves the
                            // method.
                            var retry = false
                            try {
                                analytics.logger.log("Flushing failed: $e.")
                                retry = true
                                queue.retryCount++
                            } finally {
                                // Every path out of the failure branch clears isFlushing, and only
                                // a logged failure increments retryCount and asks for a retry.
                                queue.scheduleNextFlush(retry)
                                isFlushing.set(false)
                            }
                            return
                        }
                        isFlushing.set(false)
                    }
                }
            }
            10 -> {
                run {
                    // Sends the events left in the legacy queue file, then the cached queues.
                    val sender = payload as LegacyEventsSender
                    val analytics = sender.config
                    val networkChecker = analytics.networkStatus
                    // A disconnected network skips both the legacy file and the cached queues.
                    if (networkChecker != null && !networkChecker.isConnected()) {
                        analytics.logger.log("Network isn't connected.")
                    } else {
                        val storagePath = analytics.storagePrefix
                        if (storagePath != null) {
                            val queueDirectory = File(storagePath)
                            // The legacy file sits in the storage prefix directory and is named
                            // after the API key plus ".tmp".
                            val legacyFile = File(queueDirectory, analytics.apiKey + ".tmp")
                            if (SafeIo.existsSafely(legacyFile, analytics)) {
                                var queueFile: QueueFile? = null
                                try {
                                    val builder = QueueFileBuilder(legacyFile)
                                    // The builder is forced into legacy format so that the file is
                                    // read the way older queue files were written.
                                    builder.forceLegacy = true
                                    queueFile = builder.build()

                                    // Each outer pass reads at most one batch from the head of the
                                    // file and then checks the element count again. For example,
                                    // with a maximum batch size of 50 and 120 stored events, the
                                    // passes send 50, 50 and then 20.
                                    while (queueFile.elementCount != 0) {
                                        val events = ArrayList<PostHogEvent>()
                                        val iterator = QueueIterator(queueFile)
                                        // eventsCount counts only events that parsed, because only
                                        // those are removed from the file after sending.
                                        var eventsCount = 0

                                        while (iterator.hasNext()) {
                                            val bytes = iterator.next()
                                            try {
                                                // Each entry is parsed on its own as UTF-8 JSON into
                                                // a PostHogEvent. A null result or any parse error
                                                // goes to discardEvent instead of stopping the
                                                // batch.
                                                ByteArrayInputStream(bytes).use { stream ->
                                                    val serializer = analytics.serializer()
                                                    val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                                                    val event = serializer.gson.fromJson<PostHogEvent?>(
                                                        reader,
                                                        object : TypeToken<PostHogEvent>() {}.type
                                                    )
                                                    if (event != null) {
                                                        events.add(event)
                                                        eventsCount++
                                                    } else {
                                                        sender.discardEvent(iterator, null)
                                                    }
                                                }
                                            } catch (e: Throwable) {
                                                sender.discardEvent(iterator, e)
                                            }
                                            // The size is checked after each entry, so a batch
                                            // never grows past maxBatchSize once it is at least 1.
                                            if (events.size >= analytics.maxBatchSize) {
                                                break
                                            }
                                        }

                                        if (!events.isEmpty()) {
                                            // Sent events are deleted unless the failure suggests
                                            // that resending could work.
                                            var deleteFiles = true
                                            try {
                                                sender.api.batch(events)
                                            } catch (e: ApiException) {
                                                // An API error with a status of 400 or more drops
                                                // the batch, while a lower status keeps it. The
                                                // exception is then rethrown, which ends the whole
                                                // legacy loop.
                                                deleteFiles = e.statusCode >= 400
                                                throw e
                                            } catch (e: IOException) {
                                                // Network I/O errors keep the events for a later
                                                // attempt. Other I/O errors delete them.
                                                deleteFiles = !SafeIo.isNetworkError(e)
                                                throw e
                                            } finally {
                                                // Removal runs in finally, so it also happens when
                                                // the send failed with an error that allows
                                                // deletion. Any exception type not caught above
                                                // leaves deleteFiles true.
                                                if (deleteFiles && eventsCount > 0) {
                                                    for (i in 1..eventsCount) {
                                                        try {
                                                            queueFile.remove()
                                                        } catch (e: NoSuchElementException) {
                                                            SafeIo.deleteSafely(legacyFile, analytics)
                                                            break
                                                        } catch (e: Throwable) {
                                                            analytics.logger.log("Error deleting file: $e.")
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (e: Throwable) {
                                    // Any failure here, including a rethrown send error, is logged
                                    // and swallowed, so the cached queues below are still sent.
                                    analytics.logger.log("Flushing legacy events failed: $e.")
                                } finally {
                                    try {
                                        // Close errors are ignored so that they cannot hide the
                                        // result of the flush.
                                        queueFile?.close()
                                    } catch (ignored: Throwable) {
                                    }
                                }
                            }
                        }

                        // The cached queues are sent in this fixed order, main queue with type 1
                        // and then the replay queue with type 2, whether or not the legacy step
                        // worked.
                        sender.sendCachedQueue(analytics.queuePath, 1)
                        sender.sendCachedQueue(analytics.replayQueuePath, 2)
                    }
                }
            }
            11 -> {
                // Tasks are run one at a time from the head of the list. The loop exits through
                // return as soon as the list is empty or a task is marked active, which a task's
                // own runnable can do.
                while (true) {
                    run {
                        val queue = payload as TaskQueue
                        val tasks = queue.pendingTasks
                        if (tasks.isEmpty() || queue.activeTask != null) {
                            return
                        }
                        val task = tasks[0]
                        // The head is removed only after its runnable returns, so while it runs it
                        // is still at index 0. If it throws, it stays in the list and the
                        // exception leaves the method.
                        task.runnable.run()
                        tasks.removeAt(0)
                    }
                }
            }
            12 -> {
                run {
                    val receiver = payload as ConnectivityReceiver
                    val events = receiver.events
                    val manager = receiver.connectivity.manager
                    // The capabilities of the current active network are mapped to network types
                    // and sent as a success on the receiver's event sink.
                    events.success(NetworkTypes.fromCapabilities(manager.getNetworkCapabilities(manager.activeNetwork)))
                }
            }
            13 -> {
                run {
                    val store = payload as PreferenceQueue
                    // Holding the queue's lock while joining gives a consistent snapshot against
                    // other code that also locks the queue.
                    synchronized(store.queue) {
                        val editor = store.preferences.edit()
                        val key = store.queueName
                        val builder = StringBuilder()
                        // Every item is followed by the separator, including the last. For
                        // example, items "a" and "b" with "," are stored as "a,b,". An empty queue
                        // stores an empty string.
                        for (item in store.queue) {
                            builder.append(item)
                            builder.append(store.separator)
                        }
                        // commit writes synchronously on this thread, and its boolean result is
                        // not checked.
                        editor.putString(key, builder.toString()).commit()
                    }
                }
            }
            14 -> {
                run {
                    val pendingResult = payload as PendingIntentResult
                    val intent = pendingResult.intent
                    // The intent's action is put into the message as-is, so a missing action shows
                    // up as "null".
                    Log.w("FirebaseMessaging", "Service took too long to process intent: ${intent.action} finishing.")
                    // The pending result is completed with null right after the warning is logged.
                    pendingResult.result.complete(null)
                }
            }
            else -> {
                // Any taskId not matched above, including negative values, lands here.
                run {
                    val activity = payload as Activity
                    if (activity.isFinishing) {
                        return@run
                    }

                    val sdk = Build.VERSION.SDK_INT
                    // From API 28 (P) a plain recreate is used, after the reflection holder class
                    // has been touched.
                    if (sdk >= Build.VERSION_CODES.P) {
                        // Reading a field makes sure the reflection lookups have run.
                        RecreateReflection.activityThreadClass
                        activity.recreate()
                        return@run
                    }

                    RecreateReflection.activityThreadClass
                    // API 26 and 27 (O and O_MR1) relaunch through the reflected request method
                    // instead of recreate.
                    val needsRelaunch = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1
                    val relaunchMethod = RecreateReflection.requestRelaunchMethod
                    // The reflective path is only tried when the relaunch method it needs is
                    // present and at least one performStop variant was found. Otherwise execution
                    // falls through to a plain recreate.
                    if ((!needsRelaunch || relaunchMethod != null) &&
                        (RecreateReflection.performStop2ParamsMethod != null || RecreateReflection.performStop3ParamsMethod != null)
                    ) {
                        try {
                            // Without an activity token or main thread object the code falls
                            // through to the plain recreate at the end.
                            val token = RecreateReflection.tokenField.get(activity)
                            if (token != null) {
                                val mainThread = RecreateReflection.mainThreadField.get(activity)
                                if (mainThread != null) {
                                    val application = activity.application
                                    val callbacks = RecreateCallbacks(activity)
                                    // The lifecycle callbacks are registered before the recreate
                                    // or relaunch so they are in place when it happens.
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler = RecreateReflection.mainHandler
                                    // The main-thread runnable holding the token is posted before
                                    // the recreate or relaunch starts.
                                    handler.post(CallbackRunnable(callbacks, 7, token))
                                    try {
                                        if (needsRelaunch) {
                                            // Nine arguments are passed: the token, then the fixed
                                            // values null, null, 0, false, null, null, false,
                                            // false.
                                            relaunchMethod.invoke(mainThread, token, null, null, 0, false, null, null, false, false)
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        // The follow-up runnable with the application and
                                        // callbacks is posted in finally, so it is queued even
                                        // when the relaunch throws.
                                        handler.post(CallbackRunnable(application, 8, callbacks))
                                    }
                                    return@run
                                }
                            }
                        } catch (ignored: Throwable) { }
                    }

                    activity.recreate()
                }
            }
        }
    }
}
