package workers

import java.util.concurrent.Executor

/**
 * A piece of [work] that is to run on [executor].
 */
class WorkTask(@JvmField val executor: Executor, @JvmField val work: Runnable)
