/*
 * Prints how the marking and listener extensions behave on a three-level tree, and gives
 * listenersOf to the tests. With only middle marked, root prints false and false, middle true and
 * false, and leaf false and true, since a view's own mark is not a marked parent; the leaf ends
 * with [second].
 */
package view.listeners

import android.view.View
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Builds a small view tree, marks its middle view through the tag, prints the marks of each view,
 * then adds two listeners to the leaf, removes one and prints those kept.
 */
@RunWith(RobolectricTestRunner::class)
class ViewListenersExample {
    /**
     * toString gives the name, so the printed list shows names.
     */
    class Named(private val name: String) : ViewListener {
        override fun toString() = name
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val root = FrameLayout(context)
        val middle = FrameLayout(context).also { root.addView(it) }
        val leaf = View(context).also { middle.addView(it) }
        middle.setTag(ViewTagIds.markedTag, true)
        for ((name, view) in listOf("root" to root, "middle" to middle, "leaf" to leaf)) {
            println("$name: isMarked=${view.isMarked()} hasMarkedParent=${view.hasMarkedParent()}")
        }
        val first = Named("first")
        leaf.addViewListener(first)
        leaf.addViewListener(Named("second"))
        leaf.removeViewListener(first)
        println("leaf listeners: ${listenersOf(leaf)}")
    }
}

/**
 * The listeners in the view's ListenerSet, read from its private list.
 */
fun listenersOf(view: View): List<*> =
    ListenerSet::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(view.getTag(ViewTagIds.listenerHolderTag)) as List<*>
