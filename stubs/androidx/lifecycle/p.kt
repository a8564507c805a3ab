// Stand-in for androidx.lifecycle's obfuscated lifecycle: a(observer) adds an observer.
package androidx.lifecycle

abstract class p {
    abstract fun a(observer: Any)
}
