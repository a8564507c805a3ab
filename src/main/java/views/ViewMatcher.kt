package views

import android.view.View

/**
 * Tells whether a view is the one that is looked for.
 */
fun interface ViewMatcher {
    /**
     * Being a fun interface, a lambda can be passed wherever a ViewMatcher is needed.
     */
    fun matches(view: View): Boolean
}
