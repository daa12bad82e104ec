/*
 * Holds listeners in insertion order; duplicates are kept, and remove drops the first match.
 */
package view.listeners

import java.util.ArrayList

internal class ListenerSet {
    private val listeners = ArrayList<ViewListener>()

    fun addListener(listener: ViewListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ViewListener) {
        listeners.remove(listener)
    }

}
