package jobs

/**
 * A task in a [scheduler.TaskQueue].
 */
class QueuedTask(@JvmField val runnable: Runnable)
