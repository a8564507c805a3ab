// Stand-in for the GeneratedPluginRegistrant that Flutter's build writes for each app. It records on
// the engine that its plugins were registered.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

class GeneratedPluginRegistrant {
    companion object {
        @JvmStatic
        fun registerWith(engine: FlutterEngine) {
            engine.pluginsRegistered = true
        }
    }
}
