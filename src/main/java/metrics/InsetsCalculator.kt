package metrics

import android.app.Activity
import compat.WindowInsetsInfo

/**
 * Computes an activity's current window insets (SDK 30 and later).
 */
class InsetsCalculator private constructor() {
    /**
     * currentWindowMetrics exists only from SDK 30, so this fails on earlier devices.
     */
    fun computeInsets(activity: Activity) =
        WindowInsetsInfo(activity.windowManager.currentWindowMetrics.windowInsets)

    companion object {
        @JvmField val instance = InsetsCalculator()
    }
}
