package analytics

import android.util.Log

/**
 * Writes the analytics messages to android.util.Log.
 */
class LogcatLogger {
    fun log(message: String) {
        // Logged at info level under the fixed tag Analytics.
        Log.i("Analytics", message)
    }
}
