/*
 * Stand-in for the MagicCamera filter engine's camera-view events (its widget package is named
 * com.ixnono.magicfilter in the app): the camera could not be opened, or the first frame was drawn
 * (the moment to set the filter).
 */
package com.ixnono.magicfilter.widget;

public interface FilterEventListener {

    void onCameraOpenFailed();

    void onFirstFrame();
}
