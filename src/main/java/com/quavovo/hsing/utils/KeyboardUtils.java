/*
 * Shows and hides the soft keyboard for a view through the system input method service, optionally
 * after a delay. The delayed path waits on a Timer thread, then switches to the view's UI thread
 * before focusing the view and calling showKeyboard.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quavovo.hsing.HSingApplication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief Provides static methods to control softkeyboard
 */
public class KeyboardUtils
{
    /**
     * @brief Hides the keyboard being bind to the given view
     */
    public static boolean hideKeyboard(View v) {
        if (v == null) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) HSingApplication.getInstance().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window for this to have
        // an effect. The return value is whatever the input method manager reports.
        return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    /**
     * @brief Shows the keyboard being bind to the given view
     */
    public static void showKeyboard(View v) {
        if (v == null) {
            return;
        }
        // The view is made focusable and given focus first, because the input method shows only
        // for a view that has focus.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) HSingApplication.getInstance().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }
    
    /**
     * show keyboard after 350ms delay
     */
    public static void showKeyboardDelayed(final View v) {
        showKeyboardAfterDelay(v, 350);
    }
    
    /**
     * show keyboard after given milliseconds
     */
    public static void showKeyboardAfterDelay(final View v, int delay) {
        // Each call creates its own Timer. Cancelling it inside the task ends its background
        // thread after the single run, and post moves the focus and show calls onto the view's UI
        // thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                        KeyboardUtils.showKeyboard(v);
                    }
                });
            }
        }, delay);
    }
    
}
