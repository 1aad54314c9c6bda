package com.quavovo.hsing.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cwj.hsing.R;

/**
 * Ways to get a song the user may not sing yet: buy the accompaniment with coins, spend a song
 * ticket, or (for a VIP song) join VIP. The listener gets the picked option's view id and closes
 * the dialog itself.
 */
public class BuyOptionsDialog extends BaseDialog2 implements View.OnClickListener {

    public interface Listener {
        void onOptionClick(BuyOptionsDialog dialog, int id);
    }

    private Listener listener;

    public BuyOptionsDialog(Activity activity, boolean vipSong, boolean hasOriginal) {
        super(activity, R.style.dialog);
        View contentView = View.inflate(activity, R.layout.dialog_buy_options, null);
        contentView.findViewById(R.id.buy_accompany_tv).setOnClickListener(this);
        contentView.findViewById(R.id.buy_with_ticket_tv).setOnClickListener(this);
        View vipView = contentView.findViewById(R.id.open_vip_tv);
        vipView.setOnClickListener(this);
        vipView.setVisibility(vipSong ? View.VISIBLE : View.GONE);
        contentView.findViewById(R.id.buy_options_cancel_tv).setOnClickListener(this);
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buy_options_cancel_tv || listener == null) {
            dismiss();
            return;
        }
        listener.onOptionClick(this, v.getId());
    }
}
