/*
 * Each command is wrapped so that, once it ends, the next one is polled. This keeps at most one
 * task with the backing executor at a time.
 */
package executors

import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Runs what it is given one at a time, in order, on [executor].
 */
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    override fun execute(command: Runnable) {
        synchronized(this) {
            tasks.add(Runnable {
                try {
                    command.run()
                } finally {
                    // Runs even when the command throws, so one failure never stalls the queue.
                    scheduleNext()
                }
            })
            // Only an idle executor starts work itself; otherwise the running task hands on.
            if (active == null) scheduleNext()
        }
    }

    private fun scheduleNext() {
        synchronized(this) {
            active = tasks.poll()
            active?.let { executor.execute(it) }
        }
    }
}
