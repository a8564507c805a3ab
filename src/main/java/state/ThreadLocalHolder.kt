package state

/**
 * A per-thread value; [id] tells the holders apart.
 */
class ThreadLocalHolder(@JvmField val id: Int) : ThreadLocal<Any?>()
