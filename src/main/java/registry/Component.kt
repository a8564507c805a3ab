/*
 * Components are made through Builder: set kind and factory, add dependencies in the order the
 * factory reads their instances, then build.
 */
package registry

/**
 * Provides an instance of [type]: [factory] makes it from what [dependencies] resolve to, in order.
 */
class Component private constructor(
    @JvmField val type: Class<*>,
    @JvmField val kind: Int,
    @JvmField val dependencies: List<Dependency>,
    @JvmField val factory: (List<Any?>) -> Any?
) {
    class Builder(private val type: Class<*>) {
        @JvmField var kind = 0
        @JvmField var factory: ((List<Any?>) -> Any?)? = null
        private val dependencies = ArrayList<Dependency>()

        fun add(dependency: Dependency): Builder {
            dependencies.add(dependency)
            return this
        }

        /**
         * A builder whose factory was never set throws NullPointerException here.
         */
        fun build() = Component(type, kind, dependencies, factory!!)
    }

    companion object {
        @JvmStatic
        fun builder(type: Class<*>) = Builder(type)
    }
}
