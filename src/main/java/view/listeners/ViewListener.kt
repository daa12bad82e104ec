package view.listeners

/**
 * A listener kept in a view's ListenerSet by addViewListener.
 */
public interface ViewListener
