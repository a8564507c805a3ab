// Stand-in for androidx.lifecycle's obfuscated lifecycle states, in their order.
package androidx.lifecycle

enum class o_2 {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
