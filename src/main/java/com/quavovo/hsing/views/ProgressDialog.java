package com.quavovo.hsing.views;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cwj.hsing.R;

/**
 * Message with a 0..100 progress bar and its percentage, for long jobs such as encoding or
 * compressing a recording.
 */
public class ProgressDialog extends BaseDialog {

    private TextView messageView;
    private ProgressBar progressBar;
    private TextView percentView;

    public ProgressDialog(Context context, int themeResId, String message) {
        super(context, themeResId);
        View contentView = View.inflate(context, R.layout.dialog_progress, null);
        messageView = (TextView) contentView.findViewById(R.id.dialog_progress_message_tv);
        progressBar = (ProgressBar) contentView.findViewById(R.id.dialog_progress_bar);
        percentView = (TextView) contentView.findViewById(R.id.dialog_progress_percent_tv);
        messageView.setText(message);
        setContentView(contentView);
    }

    /**
     * progress in percent; values outside 0..100 are clamped. Writers report from their own thread
     * (WatermarkMp4Writer), so the text is set on the dialog's thread.
     */
    public void setProgress(int progress) {
        progress = Math.max(0, Math.min(100, progress));
        progressBar.setProgress(progress);
        final String percent = progress + "%";
        percentView.post(new Runnable() {
            @Override
            public void run() {
                percentView.setText(percent);
            }
        });
    }
}
