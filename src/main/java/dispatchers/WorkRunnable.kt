package dispatchers

import workers.WorkTask

/**
 * Runs one of the work jobs on [payload]; [id] picks which one.
 */
class WorkRunnable(
    @JvmField val id: Int,
    @JvmField val payload: Any?
) : java.lang.Runnable {

    override fun run() {
        when (id) {
            // The work runs directly on this thread; the task's executor is not used here.
            22 -> (payload as WorkTask).work.run()
        }
    }
}
