package analytics

import com.posthog.PostHogEvent
import utils.SafeIo
import java.io.File
import java.io.IOException

/**
 * Sends the events that earlier versions left on disk. TaskDispatcher(10, sender) runs it.
 */
class LegacyEventsSender(@JvmField val config: AnalyticsConfig, @JvmField val api: AnalyticsApi) {

    /** Removes the entry that [iterator] stands on, and logs the parse error if there is one. */
    fun discardEvent(iterator: QueueIterator, error: Throwable?) {
        iterator.remove()
        if (error != null) config.logger.log("Event is corrupted and was deleted: $error.")
    }

    /**
     * Sends the event files in the folder at [path], oldest first, in batches of at most
     * maxBatchSize: kind 1 to the batch endpoint, kind 2 (the replay queue) to the snapshot one.
     */
    fun sendCachedQueue(path: String?, kind: Int) {
        if (path == null) return
        val folder = File(path)
        if (!SafeIo.existsSafely(folder, config)) return
        // listFiles gives null when the path cannot be listed, and then nothing is sent. Sorting
        // by lastModified sends the oldest files first.
        val files = (folder.listFiles() ?: return).sortedBy { it.lastModified() }
        // With maxBatchSize 50, 120 files go as chunks of 50, 50 and 20.
        for (chunk in files.chunked(config.maxBatchSize)) {
            val events = ArrayList<PostHogEvent>()
            val read = ArrayList<File>()
            for (file in chunk) {
                try {
                    val event = file.bufferedReader().use {
                        config.serializer().gson.fromJson(it, PostHogEvent::class.java)
                    }
                    // Gson gives null for an empty file. That is handled like a parse error, so
                    // the file is deleted rather than retried.
                    if (event == null) throw IOException("empty event file")
                    events.add(event)
                    read.add(file)
                } catch (e: Throwable) {
                    config.logger.log("Event file ${file.name} is unreadable and was deleted: $e.")
                    SafeIo.deleteSafely(file, config)
                }
            }
            // A chunk with no readable file sends no request.
            if (events.isEmpty()) continue
            var deleteFiles = true
            try {
                if (kind == 2) api.snapshot(events) else api.batch(events)
            } catch (e: ApiException) {
                // A reply of 400 or more deletes the files; a lower one keeps them.
                deleteFiles = e.statusCode >= 400
                config.logger.log("Sending cached events failed: $e.")
            } catch (e: IOException) {
                // A network error keeps the files for a later pass; any other IO error deletes
                // them.
                deleteFiles = !SafeIo.isNetworkError(e)
                config.logger.log("Sending cached events failed: $e.")
            } finally {
                if (deleteFiles) read.forEach { SafeIo.deleteSafely(it, config) }
            }
            // Files kept for a later attempt stop this pass.
            if (!deleteFiles) return
        }
    }
}
