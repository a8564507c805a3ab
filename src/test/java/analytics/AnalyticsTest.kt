/*
 * Drives tasks 9 and 10 against a local MockWebServer. It checks, from the recorded requests, how
 * many events each one carried and what stays queued or on disk. Each test gets its own server and
 * temporary folder, and tearDown removes both. Replies are queued in advance with reply, and next
 * waits up to five seconds for each request.
 */
package analytics

import android.content.Context
import android.net.ConnectivityManager
import app.dispatch.TaskDispatcher
import com.google.gson.JsonParser
import com.posthog.PostHogEvent
import com.squareup.tape2.QueueFile
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/** The analytics server is replaced by a MockWebServer on this machine. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val server = MockWebServer().apply { start() }
    private val host = server.url("/").toString().trimEnd('/')
    private val dir = Files.createTempDirectory("analytics").toFile()

    @After
    fun tearDown() {
        server.shutdown()
        dir.deleteRecursively()
    }

    private fun reply(vararg codes: Int) = codes.forEach { server.enqueue(MockResponse().setResponseCode(it)) }

    private fun next(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /**
     * Counts the events in one request, unzipping the body when its header says gzip. A body is
     * either a bare JSON array or an object whose batch field holds the events.
     */
    private fun sent(request: RecordedRequest = next()): Int {
        val body = request.body.inputStream().let {
            if (request.getHeader("Content-Encoding") == "gzip") GZIPInputStream(it) else it
        }.reader().readText()
        val json = JsonParser.parseString(body)
        return if (json.isJsonArray) json.asJsonArray.size() else json.asJsonObject.getAsJsonArray("batch").size()
    }

    /**
     * Each queue gets its own single-thread scheduler, which scheduleNextFlush uses for retries.
     */
    private fun queue(config: AnalyticsConfig, count: Int) =
        EventQueue(config, AnalyticsApi(config), Executors.newSingleThreadScheduledExecutor()).apply {
            repeat(count) { events.add(PostHogEvent("event$it", "user")) }
        }

    @Test
    fun task9SendsTheQueueInBatches() {
        reply(200, 200)
        val queue = queue(AnalyticsConfig("key", host, maxBatchSize = 2), 3)
        // Starting at 2 lets the test see a fully successful flush bring it back to 0.
        queue.retryCount = 2
        TaskDispatcher(9, queue).run()
        // Three events with maxBatchSize 2 go out as two requests: 2 events, then 1.
        assertEquals(listOf(2, 1), List(2) { sent() })
        assertTrue(queue.events.isEmpty())
        assertEquals(0, queue.retryCount)
    }

    @Test
    fun task9KeepsTheEventsOnALowerErrorReplyAndRetries() {
        // 300 is below 400, so flushBatch keeps the event; the 200 answers the scheduled retry.
        reply(300, 200)
        val queue = queue(AnalyticsConfig("key", host), 1)
        TaskDispatcher(9, queue).run()
        assertEquals(1, queue.events.size)
        // With retryCount 1, the retry is scheduled min(1, 30) = 1 second later.
        assertEquals(1, queue.retryCount)
        assertFalse(queue.isFlushing.get())
        // Consumes the rejected request so that the next one read is the retry.
        next()
        // The scheduled flush sends the kept event.
        assertEquals(1, sent())
    }

    @Test
    fun task9SendsNothingWithoutANetwork() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        val queue = queue(AnalyticsConfig("key", host, networkStatus = NetworkStatus(context)), 1)
        // Marked as if a flush had already been claimed, to check that giving up without a network
        // releases the flag.
        queue.isFlushing.set(true)
        TaskDispatcher(9, queue).run()
        assertEquals(0, server.requestCount)
        assertFalse(queue.isFlushing.get())
    }

    private fun writeEvents(folder: String, vararg names: String): File {
        val config = AnalyticsConfig("key", host)
        return File(dir, folder).apply {
            mkdirs()
            // One serialized event per file, with the event named after its file.
            names.forEach { File(this, it).writeText(config.serializer().serializeObject(PostHogEvent(it, "user"))!!) }
        }
    }

    @Test
    fun task10SendsTheLegacyFileThenTheCachedQueues() {
        val config = AnalyticsConfig("key", host, dir.path, File(dir, "queue").path, File(dir, "replay").path)
        val legacy = File(dir, "key.tmp")
        // One unreadable entry and two events: the corrupt entry is discarded, and the two events
        // go out together.
        QueueFile.Builder(legacy).forceLegacy(true).build().use { file ->
            file.add("not an event".toByteArray())
            repeat(2) { file.add(config.serializer().serializeObject(PostHogEvent("legacy$it", "user"))!!.toByteArray()) }
        }
        val queued = writeEvents("queue", "a", "b")
        val replay = writeEvents("replay", "r")
        reply(200, 200, 200)
        TaskDispatcher(10, LegacyEventsSender(config, AnalyticsApi(config))).run()

        val requests = List(3) { next() }
        // Legacy file first, then the queue folder's two files in one chunk, then the replay
        // folder.
        assertEquals(listOf(2, 2, 1), requests.map { sent(it) })
        assertEquals("/batch", requests[1].path)
        // The replay folder goes to the snapshot endpoint, not to /batch.
        assertTrue(requests[2].path!!.startsWith("/s"))
        assertEquals(0, QueueFile.Builder(legacy).forceLegacy(true).build().use { it.size() })
        assertEquals(0, queued.list()!!.size + replay.list()!!.size)
    }

    @Test
    fun task10DropsARejectedBatchAndKeepsOneOnANetworkError() {
        val config = AnalyticsConfig("key", host, dir.path, File(dir, "queue").path)
        val sender = LegacyEventsSender(config, AnalyticsApi(config))
        val rejected = writeEvents("queue", "a")
        reply(400)
        TaskDispatcher(10, sender).run()
        // A 400 reply drops the batch, so its file is deleted.
        assertEquals(0, rejected.list()!!.size)

        writeEvents("queue", "b")
        // With the server gone, the connection fails with a network error, so the file for b is
        // kept for a later pass.
        server.shutdown()
        TaskDispatcher(10, sender).run()
        assertEquals(1, rejected.list()!!.size)
    }
}
