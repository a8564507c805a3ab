/*
 * CallbackRunnable task 7 hands these callbacks the relaunch token and task 8 unregisters them.
 * Between the two, the first pause of the followed activity posts one reflected stop to the main
 * thread.
 */
package compat

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Follows [activity] through its relaunch. The relaunch on SDK 26 and 27 can leave the old
 * instance without onStop, so once it is paused it is stopped through the reflected method.
 */
class RecreateCallbacks(activity: Activity) : Application.ActivityLifecycleCallbacks {
    @JvmField var activity: Activity? = activity
    @JvmField var token: Any? = null
    /**
     * Set on the first matching pause, so the stop is posted at most once.
     */
    private var stopQueued = false

    override fun onActivityPaused(paused: Activity) {
        // A local copy, so the null check and the posted block use the same token even if the
        // field is set again later.
        val token = token
        if (paused !== activity || token == null || stopQueued) return
        stopQueued = true
        RecreateReflection.mainHandler.post {
            try {
                val mainThread = RecreateReflection.mainThreadField.get(paused)
                val stop3 = RecreateReflection.performStop3ParamsMethod
                // The three-argument form is preferred. With neither method present, nothing is
                // called.
                if (stop3 != null) stop3.invoke(mainThread, token, false, "recreate")
                else RecreateReflection.performStop2ParamsMethod?.invoke(mainThread, token, false)
            } catch (ignored: Throwable) {
            }
        }
    }

    override fun onActivityDestroyed(destroyed: Activity) {
        // Releases the destroyed instance so these callbacks stop holding it before they are
        // unregistered.
        if (destroyed === activity) activity = null
    }

    override fun onActivityCreated(created: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(started: Activity) {}
    override fun onActivityResumed(resumed: Activity) {}
    override fun onActivityStopped(stopped: Activity) {}
    override fun onActivitySaveInstanceState(saved: Activity, outState: Bundle) {}
}
