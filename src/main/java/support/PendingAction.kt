package support

/**
 * An action that is held until [perform] runs it.
 */
class PendingAction(private val action: Runnable) {
    fun perform() {
        // This runs on the caller's thread and runs again on every call.
        action.run()
    }
}
