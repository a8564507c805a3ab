package activity

/**
 * Holds the runnable that is to run once the activity is fully drawn.
 */
class FullyDrawnExecutor {
    /**
     * Task 4 runs this runnable once and then leaves it null, so a second run does nothing.
     */
    @JvmField var currentRunnable: Runnable? = null
}
