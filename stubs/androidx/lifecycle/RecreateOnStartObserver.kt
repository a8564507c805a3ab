// Stand-in for androidx's observer (an anonymous class there) that schedules the saved state's
// recreation once the lifecycle starts, and then stops observing.
package androidx.lifecycle

import support.StateRegistry

class RecreateOnStartObserver(
    private val registry: StateRegistry,
    private val lifecycle: Lifecycle
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            lifecycle.removeObserver(this)
            registry.scheduleRecreation()
        }
    }
}
