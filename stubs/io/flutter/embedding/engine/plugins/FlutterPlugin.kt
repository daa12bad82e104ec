// A plain stand-in for the Flutter engine's plugin API, which no registry here serves: only the
// members that the plugin calls.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

/**
 * Its binding holds only a messenger, unlike Flutter's, which also gives the application context.
 */
interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine hands a plugin when it attaches it. */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
