package com.quavovo.hsing.views;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cwj.hsing.R;

/**
 * Download progress: a message and a bar whose range and value the caller sets through
 * getProgressBar(); the message carries any percentage.
 */
public class ProgressDialog2 extends BaseDialog {

    private TextView messageView;
    private ProgressBar progressBar;

    public ProgressDialog2(Context context, int themeResId) {
        super(context, themeResId);
        View contentView = View.inflate(context, R.layout.dialog_progress, null);
        messageView = (TextView) contentView.findViewById(R.id.dialog_progress_message_tv);
        progressBar = (ProgressBar) contentView.findViewById(R.id.dialog_progress_bar);
        contentView.findViewById(R.id.dialog_progress_percent_tv).setVisibility(View.GONE);
        setContentView(contentView);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
