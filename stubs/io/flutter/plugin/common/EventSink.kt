// Stand-in for Flutter's event sink (the channel back to Dart): success(value) records what it was sent.
package io.flutter.plugin.common

class EventSink {
    @JvmField val sent = ArrayList<Any?>()

    fun success(event: Any?) {
        sent.add(event)
    }
}
