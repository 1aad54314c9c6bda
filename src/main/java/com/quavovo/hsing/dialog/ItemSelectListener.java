/*
 * Callback that reports a chosen position together with its dialog handle.
 */
package com.quavovo.hsing.dialog;

import com.quavovo.hsing.views.DialogHandle;

public interface ItemSelectListener {
    void onItemSelected(DialogHandle handle, int position);
}
