package support

/**
 * Records whether the saved state is to be restored on the next recreation.
 */
class StateRegistry {
    @JvmField var recreationScheduled = false

    fun scheduleRecreation() {
        // Nothing in this class clears the flag again.
        recreationScheduled = true
    }
}
