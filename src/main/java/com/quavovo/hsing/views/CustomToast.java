/*
 * Shows a short toast whose view is inflated from custom_toast with the message put into its text
 * view; the string-id form first gets the text through ResourceManager.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

/**
 * A short toast in the app's own look (layout custom_toast).
 */
public class CustomToast {

    public static void show(Context context, int messageId) {
        show(context, ResourceManager.getInstance().getString(messageId));
    }

    public static void show(Context context, String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        ((TextView) view.findViewById(R.id.tv_custom_toast)).setText(message);
        // The Toast is built on the application context, while its view was inflated with the
        // caller's context.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
