package utils

import analytics.AnalyticsConfig
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object SafeIo {
    /** Whether [file] exists; an exception is logged and taken as no. */
    @JvmStatic
    fun existsSafely(file: File, config: AnalyticsConfig): Boolean = try {
        file.exists()
    } catch (e: Throwable) {
        config.logger.log("Error checking if file exists: $e.")
        false
    }

    /** Deletes [file]; an exception is logged. */
    @JvmStatic
    fun deleteSafely(file: File, config: AnalyticsConfig) {
        try {
            // The boolean from delete is dropped, so a file that was not deleted goes unlogged.
            file.delete()
        } catch (e: Throwable) {
            config.logger.log("Error deleting file: $e.")
        }
    }

    /** Whether [e] means that the host could not be reached. */
    @JvmStatic
    fun isNetworkError(e: IOException): Boolean =
        e is UnknownHostException || e is ConnectException || e is SocketTimeoutException ||
            (e is SocketException && e.message?.contains("reset") == true)
}
