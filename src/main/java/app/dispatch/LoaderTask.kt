package app.dispatch

/**
 * A task that holds the loader of the engine; task 0 prefetches the engine's default font manager
 * through it.
 */
class LoaderTask(@JvmField val loader: Any?)
