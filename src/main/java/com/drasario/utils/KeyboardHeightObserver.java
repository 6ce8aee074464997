package com.drasario.utils;

/**
 * Implemented by screens that react to soft keyboard height; see onKeyboardHeightChanged below.
 */
public interface KeyboardHeightObserver {

    /**
     * Callback called when the keyboard is shown or hidden
     * @param height_px the keyboard height in pixels
     * @param orientation the device's current orientation that can be
     * {@link android.content.res.Configuration#ORIENTATION_LANDSCAPE} or {@link android.content.res.Configuration#ORIENTATION_PORTRAIT}
     */
    void onKeyboardHeightChanged(int height_px, int orientation);
}
