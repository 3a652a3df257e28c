/*
 * Receives the SwipeEventID of a tapped swipe event list item.
 */
package app.torlezo.fragments;

public interface SwipeEventSelectionListener {
    public void onSwipeEventSelected(String SwipeEventID);
}
