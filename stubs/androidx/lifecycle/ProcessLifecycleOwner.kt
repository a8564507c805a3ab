// Stand-in for lifecycle-process's ProcessLifecycleOwner, an AAR whose counters and flags are
// private. The registry is a real LifecycleRegistry from lifecycle-runtime-desktop.
package androidx.lifecycle

class ProcessLifecycleOwner : LifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = true
    @JvmField var stopSent = true
    @JvmField val registry = LifecycleRegistry.createUnsafe(this)

    override val lifecycle: Lifecycle
        get() = registry
}
