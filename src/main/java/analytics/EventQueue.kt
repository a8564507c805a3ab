package analytics

import app.dispatch.TaskDispatcher
import com.posthog.PostHogEvent
import utils.SafeIo
import java.io.IOException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The analytics events waiting to be sent. TaskDispatcher(9, queue) flushes them.
 */
class EventQueue(
    @JvmField val config: AnalyticsConfig,
    private val api: AnalyticsApi,
    private val executor: ScheduledExecutorService
) {
    @JvmField val events: MutableList<PostHogEvent> = ArrayList()
    @JvmField val isFlushing = AtomicBoolean(false)
    @JvmField var retryCount = 0

    /**
     * Sends up to maxBatchSize events from the head, and removes them once sent. An error reply of
     * 400 or more drops them too; a lower reply or a network error keeps them. The error is rethrown.
     */
    fun flushBatch() {
        // take copies the head under the lock. Events added while the request runs are not in this
        // batch.
        val batch = synchronized(events) { events.take(config.maxBatchSize) }
        var deleteEvents = true
        try {
            api.batch(batch)
        } catch (e: ApiException) {
            deleteEvents = e.statusCode >= 400
            throw e
        } catch (e: IOException) {
            deleteEvents = !SafeIo.isNetworkError(e)
            throw e
        } finally {
            // Clears the first batch.size entries. New events are appended at the tail, so these
            // are the ones that were just sent.
            if (deleteEvents) synchronized(events) { events.subList(0, batch.size).clear() }
        }
    }

    /**
     * Schedules the next flush, later with every retry. It starts only when no flush is running.
     */
    fun scheduleNextFlush(retry: Boolean) {
        // The delay grows with retryCount and is capped at 30 seconds. For example, retryCount 5
        // waits 5 s, 40 waits 30 s, and no retry runs at once.
        val delaySeconds = if (retry) minOf(retryCount, MAX_RETRY_DELAY_SECONDS) else 0
        executor.schedule({
            // compareAndSet lets only one flush run at a time. A scheduled flush that finds one
            // running does nothing.
            if (isFlushing.compareAndSet(false, true)) TaskDispatcher(9, this).run()
        }, delaySeconds.toLong(), TimeUnit.SECONDS)
    }

    companion object {
        const val MAX_RETRY_DELAY_SECONDS = 30
    }
}
