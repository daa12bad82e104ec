/*
 * Serves a Flutter method channel with two calls. One lists launchable apps with their labels,
 * package names, Base64 PNG icons and a guess at whether each icon is round. The other asks the
 * launcher to pin a shortcut that opens a given package. Listing runs on the IO dispatcher with
 * one coroutine per app and replies on the main thread, while shortcut creation runs synchronously
 * in the handler. Both calls reach the package manager through the attached activity, which the
 * lifecycle callbacks set and clear.
 */
package homescreen.shortcut

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomescreenShortcutPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    /**
     * Set on attach and reattach, and cleared on every detach. Both handlers copy it into a local
     * first, so a detach during a call does not change the context that call uses.
     */
    private var activity: Activity? = null

    /**
     * Uses the package's launch intent with its action set to ACTION_MAIN, and the image decoded
     * from iconPath. The id appends the current milliseconds to appName, so asking twice for Maps
     * at 1000 and 2000 gives two shortcuts, Maps-1000 and Maps-2000, rather than updating one.
     */
    private fun createShortcut(appName: String, packageName: String, iconPath: String, isCircular: Boolean) {
        // Throws with no attached activity; onMethodCall turns that into CREATE_SHORTCUT_ERROR.
        val context = activity ?: throw IllegalStateException("No activity is attached")
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName)!!.apply {
            action = Intent.ACTION_MAIN
        }
        Log.d("Debug", "Iconpath is: $iconPath")
        var iconBitmap = BitmapFactory.decodeFile(iconPath)
        Log.d("Debug", "Iconbitmap is: $iconBitmap")

        if (isCircular) {
            iconBitmap = makeCircular(iconBitmap!!)
        }

        val icon = IconCompat.createWithBitmap(iconBitmap)
        val shortcutId = "$appName-${System.currentTimeMillis()}"

        val shortcutInfo = ShortcutInfoCompat.Builder(context, shortcutId)
            .setShortLabel(appName)
            .setIcon(icon)
            .setIntent(intent)
            .build()

        // No callback is passed, so this returns once the request is made, and the success reply
        // sent afterwards does not reflect whether the pin is accepted.
        ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, null)
    }

    /**
     * PNG is lossless, so the quality argument has no effect, and NO_WRAP keeps the Base64 text on
     * one line.
     */
    private fun encodeBitmap(bitmap: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val byteArray = outputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        return when (drawable) {
            is BitmapDrawable -> drawable.bitmap
            is AdaptiveIconDrawable -> {
                Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888).also { bitmap ->
                    val canvas = Canvas(bitmap)
                    // Without bounds the drawable keeps its default empty bounds and the bitmap
                    // stays blank.
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                }
            }
            else -> null
        }
    }

    /**
     * The shader has no offset, so the circle covers the source's top-left square: a 200x100
     * source gives a 100x100 output taken from columns 0 to 99. Pixels outside the circle stay
     * transparent, because a new ARGB_8888 bitmap starts transparent.
     */
    private fun makeCircular(sourceBitmap: Bitmap): Bitmap {
        val size = min(sourceBitmap.width, sourceBitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint().apply {
            isAntiAlias = true
            shader = BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }

        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return output
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private suspend fun fetchInstalledApps(): List<Map<String, String>> = withContext(Dispatchers.IO) {
        // Throws when no activity is attached; onMethodCall turns that into
        // GET_INSTALLED_APPS_ERROR.
        val context = activity ?: throw IllegalStateException("No activity is attached")
        val packageManager = context.packageManager ?: return@withContext emptyList()

        val startTime = System.currentTimeMillis()

        val intent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        val queryStartTime = System.currentTimeMillis()
        // The ResolveInfoFlags overload exists only from API 33, so older devices use the int
        // overload.
        val apps = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            packageManager.queryIntentActivities(intent, 0)
        }
        Log.d("PerformanceTest", "queryIntentActivities took: ${System.currentTimeMillis() - queryStartTime} ms")

        val loadStartTime = System.currentTimeMillis()

        val deferredResults = apps.map { app ->
            async {
                try {
                    val resources = packageManager.getResourcesForApplication(app.activityInfo.applicationInfo)
                    // A nonzero labelRes is the activity's own label, read from the app's
                    // resources, and zero falls back to the application label.
                    val appName = if (app.activityInfo.labelRes != 0) {
                        resources.getString(app.activityInfo.labelRes)
                    } else {
                        app.activityInfo.applicationInfo.loadLabel(packageManager).toString()
                    }
                    val packageName = app.activityInfo.packageName

                    val drawable = packageManager.getApplicationIcon(packageName)
                    val bitmap = drawableToBitmap(drawable)!!
                    // Corners are tested on the full-size icon, before the 128x128 copy is made.
                    val isCircular = hasEmptyCorners(bitmap)
                    val scaledBitmap = scaleBitmap(bitmap, 128, 128)
                    val iconBase64 = scaledBitmap?.let { encodeBitmap(it) } ?: ""

                    // Every value is a String, so isCircular is sent as "true" or "false".
                    mapOf(
                        "appName" to appName,
                        "packageName" to packageName,
                        "icon" to iconBase64,
                        "isCircular" to isCircular.toString()
                    )
                } catch (e: Exception) {
                    Log.e("getInstalledApps", "Error fetching app info for ${app.activityInfo.packageName}", e)
                    null
                }
            }
        }

        val result = deferredResults.map { it.await() }.filterNotNull()
        Log.d("PerformanceTest", "getResourcesForApplication and icons for all packages took: ${System.currentTimeMillis() - loadStartTime} ms")

        val endTime = System.currentTimeMillis()
        Log.d("PerformanceTest", "getInstalledApps took: ${endTime - startTime} ms overall")

        result
    }

    /**
     * Returns true only when four points, each 14% in from two edges, are all exactly
     * Color.TRANSPARENT. For a 100x100 bitmap it samples (86,86), (14,86), (86,14) and (14,14),
     * and any other value at any of these points gives false.
     */
    private fun hasEmptyCorners(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        val cornerThreshold = 0.86

        val bottomRight = bitmap.getPixel((width * cornerThreshold).toInt(), (height * cornerThreshold).toInt())
        val bottomLeft = bitmap.getPixel((width * (1 - cornerThreshold)).toInt(), (height * cornerThreshold).toInt())
        val topRight = bitmap.getPixel((width * cornerThreshold).toInt(), (height * (1 - cornerThreshold)).toInt())
        val topLeft = bitmap.getPixel((width * (1 - cornerThreshold)).toInt(), (height * (1 - cornerThreshold)).toInt())

        return topLeft == Color.TRANSPARENT &&
                topRight == Color.TRANSPARENT &&
                bottomLeft == Color.TRANSPARENT &&
                bottomRight == Color.TRANSPARENT
    }

    private fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "homescreen_shortcut")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Treated as a full detach; the reattach callback sets the new activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Coroutines already launched for getInstalledApps are not cancelled and still reply.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getInstalledApps" -> {
                // A new scope is made for each call and is not tied to attach or detach; both
                // paths reply exactly once through Dispatchers.Main.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val apps = fetchInstalledApps()
                        withContext(Dispatchers.Main) {
                            result.success(apps)
                        }
                    } catch (e: Exception) {
                        Log.e("getInstalledApps", "Failed to get installed apps", e)
                        withContext(Dispatchers.Main) {
                            result.error("GET_INSTALLED_APPS_ERROR", "Failed to get installed apps: ${e.localizedMessage}", Log.getStackTraceString(e))
                        }
                    }
                }
            }
            "createShortcut" -> {
                val appName = call.argument<String>("appName")!!
                val packageName = call.argument<String>("packageName")!!
                val iconPath = call.argument<String>("iconPath")!!
                val isCircular = call.argument<Boolean>("isCircular")!!

                try {
                    createShortcut(appName, packageName, iconPath, isCircular)
                    result.success(null)
                } catch (e: Exception) {
                    Log.e("createShortcut", "Failed to create shortcut", e)
                    result.error("CREATE_SHORTCUT_ERROR", "Failed to create shortcut: ${e.localizedMessage}", Log.getStackTraceString(e))
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
}
