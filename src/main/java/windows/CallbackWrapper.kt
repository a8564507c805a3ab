package windows

import android.view.Window
import state.ThreadLocalHolder
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * A Window.Callback that passes every call on to [callback], and holds the window's [holder].
 */
class CallbackWrapper(@JvmField val callback: Window.Callback) : Window.Callback by callback {
    @JvmField val holder = ThreadLocalHolder(25)

    companion object {
        @JvmField val lock = Any()

        /** Each wrapped window, with a weak reference to its wrapper. */
        @JvmField val wrappers = WeakHashMap<Window, WeakReference<CallbackWrapper>>()
    }
}
