package analytics

import com.posthog.PostHogEvent
import com.posthog.internal.PostHogApi
import com.posthog.internal.PostHogApiError

/**
 * Posts events as JSON, with the api key, to the config's host. A reply outside 2xx throws
 * [ApiException]; a failed connection throws its IOException.
 */
class AnalyticsApi(config: AnalyticsConfig) {
    private val api = PostHogApi(config.postHogConfig)

    fun batch(events: List<PostHogEvent>) = send { api.batch(events) }

    fun snapshot(events: List<PostHogEvent>) = send { api.snapshot(events) }

    /**
     * Only PostHogApiError becomes ApiException. An IOException passes through unchanged, so
     * callers can tell an error reply from a failed connection.
     */
    private fun send(request: () -> Unit) {
        try {
            request()
        } catch (e: PostHogApiError) {
            throw ApiException(e.statusCode)
        }
    }
}
