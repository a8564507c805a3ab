package registry

/**
 * A component's need for an instance of [type].
 */
class Dependency private constructor(@JvmField val type: Class<*>) {
    companion object {
        @JvmStatic
        fun of(type: Class<*>) = Dependency(type)
    }
}
