// A plain stand-in for the Flutter engine's activity plugin API, which no registry here serves:
// only the members that the plugin calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * ActivityPluginBinding here is a class holding only the activity; in Flutter it is an interface
 * that also takes result and permission listeners.
 */
interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/** What the engine hands a plugin when it attaches it to an activity. */
class ActivityPluginBinding(val activity: Activity)
