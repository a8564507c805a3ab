// Stand-in for androidx.lifecycle's obfuscated lifecycle registry: a lifecycle whose current state
// is c and that keeps the observers it is given.
package androidx.lifecycle

class w_2(@JvmField var c: o_2) : p() {
    @JvmField val observers = ArrayList<Any>()

    override fun a(observer: Any) {
        observers.add(observer)
    }
}
