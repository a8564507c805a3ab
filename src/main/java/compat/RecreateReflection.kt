package compat

import android.app.Activity
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Optional

/**
 * The reflected members that recreate an activity by hand on SDKs before 28.
 */
object RecreateReflection {
    /**
     * This is null when the class cannot be loaded, and every method lookup then gives null.
     */
    @JvmField val activityThreadClass: Class<*>? = try {
        Class.forName("android.app.ActivityThread")
    } catch (e: Throwable) {
        null
    }

    // Null where the SDK lacks the method. Optional.orElse keeps the platform type, so callers may
    // both test it for null and call it once they know it is there.
    @JvmField val requestRelaunchMethod = Optional.ofNullable(
        method("requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java,
            Int::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!, android.content.res.Configuration::class.java,
            android.content.res.Configuration::class.java, Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!)
    ).orElse(null)
    /**
     * Which form exists differs by SDK, and either may be null. RecreateCallbacks tries the
     * three-parameter one first.
     */
    @JvmField val performStop2ParamsMethod: Method? =
        method("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType!!)
    @JvmField val performStop3ParamsMethod: Method? =
        method("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType!!, String::class.java)

    /**
     * These lookups are not guarded, so a missing mToken or mMainThread throws when this object is
     * first used.
     */
    @JvmField val tokenField: Field = field("mToken")
    @JvmField val mainThreadField: Field = field("mMainThread")
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Any lookup failure, including a missing class, gives null instead of throwing.
     */
    private fun method(name: String, vararg types: Class<*>): Method? = try {
        // isAccessible is needed to invoke these non-public members.
        activityThreadClass?.getDeclaredMethod(name, *types)?.apply { isAccessible = true }
    } catch (e: Throwable) {
        null
    }

    private fun field(name: String): Field =
        Activity::class.java.getDeclaredField(name).apply { isAccessible = true }
}
