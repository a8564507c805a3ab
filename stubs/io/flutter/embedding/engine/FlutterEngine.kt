// Stand-in for Flutter's engine (a renderer that is not rebuilt): it holds the native bridge and
// records whether the generated plugins were registered with it.
package io.flutter.embedding.engine

class FlutterEngine(@JvmField val nativeBridge: FlutterJNI) {
    @JvmField var pluginsRegistered = false
}
