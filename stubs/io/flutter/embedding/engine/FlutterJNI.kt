// Stand-in for Flutter's native bridge (the engine's JNI side, a renderer that is not rebuilt).
// It only records the calls that this library makes on it.
package io.flutter.embedding.engine

class FlutterJNI {
    @JvmField var fontManagerPrefetched = false
    @JvmField var displayMetrics: List<Any>? = null

    fun prefetchDefaultFontManager() {
        fontManagerPrefetched = true
    }

    fun updateDisplayMetrics(displayId: Int, width: Float, height: Float, density: Float) {
        displayMetrics = listOf(displayId, width, height, density)
    }
}
