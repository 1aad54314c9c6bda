package com.quavovo.hsing.views;

/**
 * What an ItemSelectListener gets back: the dialog whose entry was picked, so the listener can
 * close it.
 */
public interface DialogHandle {
    void cancel();

    void dismiss();
}
