package view.listeners

import homescreen.shortcut.R

/**
 * Resource ids of the view tags this library uses; View.setTag(int, Object) takes only those.
 */
public object ViewTagIds {
    /** Holds the view's ListenerSet. */
    public val listenerHolderTag: Int = R.id.view_listener_holder_tag

    /** A view is marked when this tag holds true. */
    public val markedTag: Int = R.id.view_marked_tag
}
