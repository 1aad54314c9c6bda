package com.quavovo.hsing.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * Full-window image for a countdown that its owner drives: the owner sets each step's picture
 * through getImageView() and dismisses the dialog when done.
 */
public class CountdownDialog extends BaseDialog {

    private final ImageView imageView;

    public CountdownDialog(Context context, int themeResId) {
        super(context, themeResId);
        imageView = new ImageView(context);
        setContentView(imageView);
    }

    public ImageView getImageView() {
        return imageView;
    }
}
