package app.dispatch

import io.flutter.embedding.engine.FlutterJNI

/**
 * Loads the engine through its native bridge.
 */
class EngineLoader(@JvmField val flutterJni: FlutterJNI)
