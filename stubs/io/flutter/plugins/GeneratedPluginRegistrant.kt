// Stand-in for the GeneratedPluginRegistrant that Flutter's build writes for each app. It records on
// the engine that its plugins were registered.
package io.flutter.plugins

import engine.Engine

class GeneratedPluginRegistrant {
    companion object {
        @JvmStatic
        fun registerWith(engine: Engine) {
            engine.pluginsRegistered = true
        }
    }
}
