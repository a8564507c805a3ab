package analytics

/**
 * Walks the entries of a [QueueFile] from its head; [remove] removes the entry it stands on.
 */
class QueueIterator(queueFile: QueueFile) {
    /**
     * Made once, so one QueueIterator walks the file once from its head.
     */
    private val iterator = queueFile.file.iterator()

    fun hasNext() = iterator.hasNext()

    fun next(): ByteArray = iterator.next()

    fun remove() {
        iterator.remove()
    }
}
