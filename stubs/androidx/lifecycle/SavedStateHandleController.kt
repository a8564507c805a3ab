// Stand-in for lifecycle-viewmodel-savedstate's SavedStateHandleController, which that AAR keeps
// internal: isAttached is true once attachToLifecycle has tied it to a registry and a lifecycle.
package androidx.lifecycle

import support.StateRegistry

class SavedStateHandleController : AutoCloseable {
    var isAttached = false

    /**
     * Unlike androidx, this stub ignores both arguments and allows a second attach without
     * throwing.
     */
    fun attachToLifecycle(registry: StateRegistry, lifecycle: Lifecycle) {
        isAttached = true
    }

    override fun close() {}
}
