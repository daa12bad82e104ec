package view.listeners

import android.annotation.SuppressLint
import android.view.View
import androidx.core.view.ancestors

@SuppressLint("ExecutorRegistration")
public fun View.addViewListener(listener: ViewListener) {
    getListenerHolder().addListener(listener)
}

private val listenerTagId = ViewTagIds.listenerHolderTag
private val flagTagId = ViewTagIds.markedTag

/**
 * Creates the holder on first use and stores it in the view's tag, so every later call on the same
 * view shares one ListenerSet.
 */
private fun View.getListenerHolder(): ListenerSet {
    var result = getTag(listenerTagId) as ListenerSet?
    if (result == null) {
        result = ListenerSet().also { setTag(listenerTagId, it) }
    }
    return result
}

/**
 * Returns true if the given view has some flag/mark on itself.
 */
public fun View.isMarked(): Boolean {
    // A missing or non-Boolean tag counts as unmarked.
    return getTag(flagTagId) as? Boolean == true
}

/**
 * Returns true if one of the parents of the given view has some flag/mark on itself.
 */
public fun View.hasMarkedParent(): Boolean {
    return ancestors.any { it is View && it.isMarked() }
}

@SuppressLint("ExecutorRegistration")
public fun View.removeViewListener(listener: ViewListener) {
    getListenerHolder().removeListener(listener)
}
