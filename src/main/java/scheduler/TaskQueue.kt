package scheduler

import jobs.QueuedTask

/**
 * The tasks waiting to run, head first, and the task that is running, if any.
 */
class TaskQueue {
    @JvmField val pendingTasks = ArrayList<QueuedTask>()
    /**
     * While this is set, task 11 stops draining and leaves the rest pending.
     */
    @JvmField var activeTask: QueuedTask? = null
}
