package startup

/**
 * Initialisation that is put off until [start] is called.
 */
class DeferredInit(private val initialisation: Runnable) {
    fun start() {
        // This runs on the caller's thread and runs again on every call.
        initialisation.run()
    }
}
