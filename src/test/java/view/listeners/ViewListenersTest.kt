/*
 * Tests the view extensions against the tags in ViewTagIds, reading listener lists through
 * listenersOf. Together the tests fix three rules: one ListenerSet per view, made on the first add
 * and kept after it; only a Boolean true in the mark tag marks a view; and hasMarkedParent looks
 * at ancestors only.
 */
package view.listeners

import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewListenersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun listenersAreAddedToAndRemovedFromOneSetPerView() {
        // Two separate objects, so the lists compare them by identity.
        val first = object : ViewListener {}
        val second = object : ViewListener {}
        val view = View(context)
        view.addViewListener(first)
        val holder = view.getTag(ViewTagIds.listenerHolderTag)
        view.addViewListener(second)
        view.addViewListener(first)
        assertSame(holder, view.getTag(ViewTagIds.listenerHolderTag))
        // Adding the same listener again keeps both entries, in the order added.
        assertEquals(listOf(first, second, first), listenersOf(view))
        // Only the first equal entry goes.
        view.removeViewListener(first)
        assertEquals(listOf(second, first), listenersOf(view))
    }

    @Test
    fun onlyATrueTagMarksAView() {
        val view = View(context)
        assertFalse(view.isMarked())
        // The string "true" does not count; only the Boolean does.
        view.setTag(ViewTagIds.markedTag, "true")
        assertFalse(view.isMarked())
        view.setTag(ViewTagIds.markedTag, true)
        assertTrue(view.isMarked())
    }

    @Test
    fun aMarkedAncestorCountsButTheViewItselfDoesNot() {
        val root = FrameLayout(context)
        val middle = FrameLayout(context).also { root.addView(it) }
        val leaf = View(context).also { middle.addView(it) }
        root.setTag(ViewTagIds.markedTag, true)
        assertTrue(leaf.hasMarkedParent())
        assertTrue(middle.hasMarkedParent())
        // root's own mark does not make it count as having a marked parent.
        assertFalse(root.hasMarkedParent())
    }
}
