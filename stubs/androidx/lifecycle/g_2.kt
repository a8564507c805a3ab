// Stand-in for androidx.lifecycle's obfuscated observer that schedules the saved state's
// recreation once the lifecycle starts.
package androidx.lifecycle

import support.StateRegistry

class g_2(@JvmField val registry: StateRegistry, @JvmField val lifecycle: p) {
    fun onStateChanged(state: o_2) {
        if (state >= o_2.STARTED) registry.scheduleRecreation()
    }
}
