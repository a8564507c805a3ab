package messaging

import android.content.Intent
import java.util.concurrent.CompletableFuture

/**
 * An intent that is being processed, and the result that is completed once it is done.
 */
class PendingIntentResult(@JvmField val intent: Intent) {
    /**
     * Task 14 completes this once the intent has been handled.
     */
    @JvmField val result = CompletableFuture<Void?>()
}
