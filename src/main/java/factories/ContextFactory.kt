package factories

import android.content.Context
import components.VersionExtractor
import versions.LibraryVersion

/**
 * Makes a component's instance from the Context it depends on; [id] picks how.
 */
class ContextFactory(
    @JvmField val name: String,
    @JvmField val id: Int,
    @JvmField val extractor: VersionExtractor
) : (List<Any?>) -> Any? {

    override fun invoke(dependencies: List<Any?>): Any? {
        return when (id) {
            // The Context must be the first dependency, or the cast throws ClassCastException.
            // Other ids give null.
            14 -> LibraryVersion(name, extractor.extract(dependencies[0] as Context))
            else -> null
        }
    }
}
