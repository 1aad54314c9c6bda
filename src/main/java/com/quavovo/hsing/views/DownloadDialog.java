/*
 * A dialog that cannot be cancelled and shows a tip text, a progress bar with a maximum of 100,
 * and a percent label. The views are looked up in onCreate, so setTipText and updateProgress need
 * the dialog to have been created first, for example by show(). Pressing back finishes the owning
 * Activity when the context is one.
 */
package com.quavovo.hsing.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.Locale;

public class DownloadDialog extends BaseDialog2 {

    private Context context;
    private TextView tipView;
    private TextView percentView;
    private ProgressBar progressBar;

    public DownloadDialog(Context context) {
        this(context, R.style.friend_dialog);
    }

    public DownloadDialog(Context context, int theme) {
        super(context, theme);
        this.initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public void setTipText(String tips) {
        tipView.setText(tips);
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // Locale.US keeps the digits Western. The R.string.percent format receives the same int
        // that the bar gets, e.g. 42.
        percentView.setText(String.format(Locale.US,
                ResourceManager.getInstance().getString(R.string.percent), progress));
    }

    @Override
    public void onBackPressed() {
        // Because the dialog is not cancelable, the super call does not close it. Finishing the
        // Activity is what leaves the screen.
        super.onBackPressed();
        if (context != null && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);
        tipView = (TextView) findViewById(R.id.dialog_download_tip_tv);
        percentView = (TextView) findViewById(R.id.dialog_download_progress_tv);
        progressBar = (ProgressBar) findViewById(R.id.dialog_download_progress_bar);
        progressBar.setMax(100);
    }
}
