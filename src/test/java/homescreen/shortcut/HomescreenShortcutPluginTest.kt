/*
 * Checks the shortcut plugin end to end on a Robolectric device. Each test installs fake launcher
 * apps with installApp, builds a Host that attaches the plugin to the stub messenger and an
 * activity, and sends channel calls through Host.call. Replies are lists, so index 1 holds the
 * value of a success and the code of an error. The helpers draw test icons, write them as PNG temp
 * files and build createShortcut arguments; the tests then read the device's pinned shortcuts to
 * see what createShortcut did.
 */
package homescreen.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics makes Canvas drawing and getPixel work on real pixels, which the icon size and
 * pixel checks below need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomescreenShortcutPluginTest {
    private val resources = RuntimeEnvironment.getApplication().resources

    /** A blue circle on a clear ground when round, else a red rectangle. */
    private fun icon(round: Boolean, width: Int = 96, height: Int = 96) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        // The circle is centred at 48,48 with radius 40 whatever the size, so only the default 96
        // by 96 gives a centred round icon with clear corners; the rectangle fills every pixel.
        if (round) Canvas(this).drawCircle(48f, 48f, 40f, Paint().apply { color = Color.BLUE }) else eraseColor(Color.RED)
    }

    /**
     * The package is the lowercased label, so install("Round", ...) gives com.example.round, the
     * package the shortcut calls name.
     */
    private fun install(label: String, round: Boolean) = installApp(label, "com.example.${label.lowercase()}", BitmapDrawable(resources, icon(round)))

    private fun iconFile(bitmap: Bitmap?) = File.createTempFile("icon", ".png").apply {
        // A null bitmap leaves the file empty, which the tests use as an icon that cannot be
        // decoded.
        outputStream().use { bitmap?.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    /**
     * appName is always Round, so the pinned label and id prefix are Round for any package.
     */
    private fun shortcut(packageName: String, iconPath: String, isCircular: Boolean) =
        mapOf("appName" to "Round", "packageName" to packageName, "iconPath" to iconPath, "isCircular" to isCircular)

    @Suppress("UNCHECKED_CAST")
    private fun Host.apps() = call("getInstalledApps")!![1] as List<Map<String, String>>

    @Test
    fun answersWhileAttachedAndWorksOnTheActivityUntilAConfigChange() {
        install("Round", true)
        val host = Host()
        assertEquals(1, host.apps().size)
        host.plugin.onDetachedFromActivityForConfigChanges()
        assertEquals("GET_INSTALLED_APPS_ERROR", host.call("getInstalledApps")!![1])
        assertEquals("CREATE_SHORTCUT_ERROR", host.call("createShortcut", shortcut("com.example.round", iconFile(icon(true)), false))!![1])
        host.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(host.activity))
        assertEquals(1, host.apps().size)
        host.plugin.onDetachedFromEngine(host.binding)
        assertNull(host.call("getInstalledApps"))
    }

    @Test
    fun getInstalledAppsListsLauncherAppsWithTheirIcons() {
        install("Round", true)
        install("Square", false)
        val apps = Host().apps()
        assertEquals(listOf("Round", "Square"), apps.map { it["appName"] })
        assertEquals(listOf("com.example.round", "com.example.square"), apps.map { it["packageName"] })
        assertEquals(listOf("true", "false"), apps.map { it["isCircular"] })
        // The basic decoder refuses line breaks.
        val png = Base64.getDecoder().decode(apps[0]["icon"])
        // Bytes 1 to 3 of a PNG signature read PNG.
        assertEquals("PNG", String(png, 1, 3))
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The 96 by 96 source icon comes back as 128 by 128.
        assertEquals(listOf(128, 128), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun getInstalledAppsKeepsBitmapAndAdaptiveIconsAndDropsOthers() {
        installApp("Plain", "com.example.plain", ColorDrawable(Color.GREEN))
        installApp("Adaptive", "com.example.adaptive", AdaptiveIconDrawable(BitmapDrawable(resources, icon(false)), null))
        install("Square", false)
        // The ColorDrawable app is left out while the adaptive one stays, and they come in this
        // order.
        assertEquals(listOf("Adaptive", "Square"), Host().apps().map { it["appName"] })
    }

    @Test
    fun createShortcutPinsTheAppsLaunchIntentWithACircularIcon() {
        install("Round", true)
        val host = Host()
        val reply = host.call("createShortcut", shortcut("com.example.round", iconFile(icon(false, 200, 120)), true))
        assertEquals(listOf("success", null), reply)
        val pinned = host.pinnedShortcuts().single()
        assertTrue(pinned.id.startsWith("Round-"))
        assertEquals("Round", pinned.shortLabel)
        assertEquals(ComponentName("com.example.round", "com.example.round.MainActivity"), pinned.intent!!.component)
        assertEquals(Intent.ACTION_MAIN, pinned.intent!!.action)
        val bitmap = pinned.icon!!.bitmap
        // The 200 by 120 red rectangle with isCircular true gives a 120 by 120 icon, the shorter
        // side, transparent at the corner and red at the centre, so it is cut to a centred square
        // and then to a circle.
        assertEquals(listOf(120, 120, Color.TRANSPARENT, Color.RED), listOf(bitmap.width, bitmap.height, bitmap.getPixel(0, 0), bitmap.getPixel(60, 60)))
    }

    @Test
    fun createShortcutReportsAnUnknownPackageOrAnUndecodableIcon() {
        install("Round", true)
        val host = Host()
        // Four calls: an unknown package with a good icon and a known package with an empty icon
        // file, each with both isCircular values; all must fail and pin nothing.
        for ((packageName, icon) in listOf("com.example.none" to icon(true), "com.example.round" to null)) {
            for (isCircular in listOf(true, false)) {
                assertEquals("CREATE_SHORTCUT_ERROR", host.call("createShortcut", shortcut(packageName, iconFile(icon), isCircular))!![1])
            }
        }
        assertTrue(host.pinnedShortcuts().isEmpty())
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A method the plugin has no case for answers notImplemented.
        assertEquals(listOf("notImplemented"), Host().call("getPlatformVersion"))
    }
}
