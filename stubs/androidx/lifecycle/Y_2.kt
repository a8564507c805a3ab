// Stand-in for androidx.lifecycle's obfuscated view model: c(key) returns the object tagged with
// that key.
package androidx.lifecycle

class Y_2 {
    @JvmField val tags = HashMap<String, Any?>()

    fun c(key: String): Any? = tags[key]
}
