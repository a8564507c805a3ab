package activity

/**
 * Reports "fully drawn" through [callback] once no reporter is pending any more.
 */
class FullyDrawnNotifier(private val callback: Runnable) {
    @JvmField var pendingReporters = 0
    @JvmField var reported = false

    companion object {
        /**
         * Reports through the notifier's callback, once, when no reporter is still pending.
         */
        @JvmStatic
        fun report(notifier: FullyDrawnNotifier) {
            synchronized(notifier) {
                // The check and the flag are set under the lock, so of two racing callers only one
                // goes on to run the callback.
                if (notifier.pendingReporters > 0 || notifier.reported) return
                notifier.reported = true
            }
            notifier.callback.run()
        }
    }
}
