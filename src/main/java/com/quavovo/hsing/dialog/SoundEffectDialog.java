/*
 * Bottom, full-width dialog that hosts a SoundEffectView for choosing a voice effect. The
 * constructor inflates the layout and passes the VIP flag, the starting effect mode and the
 * listener to the view's setup, so selections go straight to that listener. setVip and
 * selectEffect forward later changes to the same view without rebuilding it. onCreate attaches the
 * content and sets the window size, position and a 0.6 dim.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.SoundEffectView;

public class SoundEffectDialog extends BaseDialog {

    private SoundEffectView effectView;
    private View contentView;
    /**
     * Starting effect mode as passed in; it is only handed to the view at setup and not updated
     * when selectEffect is called later.
     */
    private int effectMode = 0;
    private SoundEffectView.SoundEffectListener listener;

    public SoundEffectDialog(Context context, int effectMode, SoundEffectView.SoundEffectListener listener,boolean isVip) {
        super(context, R.style.dialog);
        this.effectMode = effectMode;
        this.listener = listener;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        contentView = View.inflate(context, R.layout.dialog_sound_effect, null);
        effectView = (SoundEffectView) contentView.findViewById(R.id.sound_effect_view);
        effectView.setup(isVip,this.effectMode, this.listener);
    }

    public void setVip(boolean isvip){
        effectView.setVip(isvip);
    }

    public void selectEffect(int effect){
        effectView.selectEffect(effect);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setContentView(contentView);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width with content height, anchored to the bottom edge, so the view's own layout
        // decides how tall the sheet is.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.dimAmount = 0.6f;
        window.setAttributes(params);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

}
