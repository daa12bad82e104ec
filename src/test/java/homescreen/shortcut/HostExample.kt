/*
 * Supplies the engine side for the plugin tests. installApp registers a launcher app with
 * Robolectric's shadow package manager, and Host attaches the plugin to the stub messenger and a
 * live activity, then sends calls and waits for their replies. HostExample.run drives both from
 * system properties and prints what comes back. Apps must be installed before a call reads them.
 */
package homescreen.shortcut

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Does the Flutter engine's part on a Robolectric device: puts the apps of -Dapps on it
 * (label:package:icon-file, comma-separated), starts the plugin, sends getInstalledApps and then
 * createShortcut with -Dshortcut (appName:packageName:iconPath:isCircular) through the channel, and
 * prints each reply and the shortcuts pinned.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    /**
     * Needs both -Dapps and -Dshortcut; a missing one makes getProperty return null and split
     * throw. For example, -Dapps=Mail:com.example.mail:mail.png,Clock:com.example.clock:clock.png
     * installs two apps.
     */
    @Test
    fun run() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (app in System.getProperty("apps").split(',')) {
            // Each entry needs at least three colon-separated parts or destructuring throws; parts
            // after the third are dropped, so an icon path cannot itself contain a colon.
            val (label, packageName, iconFile) = app.split(':')
            installApp(label, packageName, BitmapDrawable(resources, BitmapFactory.decodeFile(iconFile)))
        }
        val host = Host()
        println("getInstalledApps -> ${host.call("getInstalledApps")}")
        // Split the same way as the apps; toBoolean gives true only for "true" in any case, so any
        // other text sends false.
        val (appName, packageName, iconPath, isCircular) = System.getProperty("shortcut").split(':')
        val arguments = mapOf("appName" to appName, "packageName" to packageName, "iconPath" to iconPath,
            "isCircular" to isCircular.toBoolean())
        println("createShortcut -> ${host.call("createShortcut", arguments)}")
        for (shortcut in host.pinnedShortcuts()) {
            println("pinned: ${shortcut.id} \"${shortcut.shortLabel}\" ${shortcut.intent?.`package`} ${shortcut.intent?.action}")
        }
    }
}

/**
 * Puts an app on the device: a package with a label, a launcher activity and an icon.
 */
fun installApp(label: String, packageName: String, icon: Drawable) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.installPackage(PackageInfo().also {
        it.packageName = packageName
        // nonLocalizedLabel is what loadLabel returns, so it becomes the app name.
        it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
    })
    // The launcher activity is always the package plus .MainActivity, which the shortcut test
    // expects in the pinned intent.
    val activity = ComponentName(packageName, "$packageName.MainActivity")
    packageManager.addActivityIfNotPresent(activity)
    // The MAIN and LAUNCHER filter makes the activity show up in launcher queries and
    // launch-intent lookups.
    packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    packageManager.setApplicationIcon(packageName, icon)
}

/**
 * The engine's part: a messenger, and the plugin attached to it and to an activity.
 */
class Host {
    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(messenger)
    /**
     * setup runs the activity through create, start and resume, so it can hand out system services
     * such as ShortcutManager.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Declared after activity so that both bindings exist when the initializer runs; attaching to
     * the engine comes before attaching to the activity, as the engine does.
     */
    val plugin = HomescreenShortcutPlugin().also {
        it.onAttachedToEngine(binding)
        it.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    /**
     * Reads what the activity's ShortcutManager holds as pinned after createShortcut.
     */
    fun pinnedShortcuts(): List<ShortcutInfo> = activity.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts

    /**
     * Sends a call on the channel and idles the main looper until the reply comes: [success, value],
     * [error, code, message] or [notImplemented]; null when no handler takes the call.
     */
    fun call(method: String, arguments: Any? = null): List<Any?>? {
        // Set by whichever Result callback runs; a non-null value ends the wait below.
        var reply: List<Any?>? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = listOf("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = listOf("error", errorCode, errorMessage) }
            override fun notImplemented() { reply = listOf("notImplemented") }
        }
        // The stub runs the handler at once, so a direct reply is already set here; the loop only
        // matters when the handler replies later on the main looper or from another thread.
        if (!messenger.send("homescreen_shortcut", MethodCall(method, arguments), result)) return null
        // After 10 seconds with no reply the method gives null, the same as an unhandled call.
        val end = System.currentTimeMillis() + 10_000
        while (reply == null && System.currentTimeMillis() < end) {
            // idle runs tasks posted to the main looper, and the short sleep gives other threads
            // time to post theirs.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply
    }
}
