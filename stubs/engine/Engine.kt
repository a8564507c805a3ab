// Stand-in for Flutter's engine (a renderer that is not rebuilt): it holds the native bridge and
// records whether the generated plugins were registered with it.
package engine

import io.flutter.embedding.engine.FlutterJNI

class Engine(@JvmField val nativeBridge: FlutterJNI) {
    @JvmField var pluginsRegistered = false
}
