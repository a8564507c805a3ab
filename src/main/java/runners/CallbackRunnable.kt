package runners

import android.app.Application
import compat.RecreateCallbacks

/**
 * Runs one of the recreation steps; [id] picks which one.
 */
class CallbackRunnable(
    @JvmField val a: Any?,
    @JvmField val id: Int,
    @JvmField val b: Any?
) : java.lang.Runnable {

    override fun run() {
        // Ids other than 7 and 8 do nothing. A wrong type in a or b throws ClassCastException.
        when (id) {
            // Hands the token of the activity being relaunched to the callbacks.
            7 -> (a as RecreateCallbacks).token = b
            // The relaunch is over: the callbacks stop following the activity.
            8 -> (a as Application).unregisterActivityLifecycleCallbacks(b as RecreateCallbacks)
        }
    }
}
