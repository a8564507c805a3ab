package queuefile

import analytics.QueueFile
import java.io.File

/**
 * Opens [file] as a [QueueFile]; [forceLegacy] reads and writes tape's legacy format.
 */
class QueueFileBuilder(private val file: File) {
    @JvmField var forceLegacy = false

    /**
     * Each call opens a new tape2 QueueFile, and the caller must close it.
     */
    fun build() = QueueFile(com.squareup.tape2.QueueFile.Builder(file).forceLegacy(forceLegacy).build())
}
