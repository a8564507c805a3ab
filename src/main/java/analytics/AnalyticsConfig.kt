package analytics

import com.posthog.PostHogConfig
import com.posthog.internal.PostHogSerializer

/**
 * What the event queue and the legacy sender share: where events go, where they are stored, and
 * how they are read and written.
 */
class AnalyticsConfig(
    @JvmField val apiKey: String,
    @JvmField val host: String,
    @JvmField val storagePrefix: String? = null,
    @JvmField val queuePath: String? = null,
    @JvmField val replayQueuePath: String? = null,
    @JvmField val maxBatchSize: Int = 50,
    @JvmField val networkStatus: NetworkStatus? = null
) {
    /**
     * SafeIo and LegacyEventsSender log through this logger, so every analytics message from one
     * config goes to the same place.
     */
    @JvmField val logger = LogcatLogger()

    // PostHog's own settings for its serializer and api client.
    @JvmField val postHogConfig = PostHogConfig(apiKey, host)

    /** Reads and writes PostHogEvent with the ISO-8601 timestamps that the queue files hold. */
    fun serializer(): PostHogSerializer = postHogConfig.serializer
}
