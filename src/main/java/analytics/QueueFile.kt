package analytics

import java.io.Closeable

/**
 * A queue file of tape2, whose own element count is package-private.
 */
class QueueFile(@JvmField val file: com.squareup.tape2.QueueFile) : Closeable {
    /**
     * Read from the tape2 file on every access, never cached.
     */
    val elementCount: Int
        get() = file.size()

    fun remove() {
        file.remove()
    }

    override fun close() {
        file.close()
    }
}
