package tasks

/**
 * A task that is waiting to run. Task 1 only checks that its payload is one.
 */
class PendingTask
