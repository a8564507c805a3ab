package components

import android.content.Context

/**
 * Gets a library's version string from a Context.
 */
fun interface VersionExtractor {
    /**
     * ContextFactory task 14 stores the result as a LibraryVersion's version.
     */
    fun extract(context: Context): String
}
