package versions

/**
 * The [version] of the library called [name].
 */
data class LibraryVersion(val name: String, val version: String)
