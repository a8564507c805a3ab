package components

/**
 * Makes a component's instance; [id] picks how.
 */
class ValueFactory(
    @JvmField val id: Int,
    @JvmField val value: Any?
) : (List<Any?>) -> Any? {

    override fun invoke(dependencies: List<Any?>): Any? {
        return when (id) {
            // Id 6 returns the held value as it is and ignores the dependencies. Other ids give
            // null.
            6 -> value
            else -> null
        }
    }
}
