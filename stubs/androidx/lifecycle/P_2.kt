// Stand-in for androidx.lifecycle's obfuscated saved-state controller: R is true once b() has
// attached it to a registry and a lifecycle.
package androidx.lifecycle

import support.StateRegistry

class P_2 {
    @JvmField var R = false

    fun b(registry: StateRegistry, lifecycle: p) {
        R = true
    }
}
