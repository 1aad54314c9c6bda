package com.quavovo.hsing.room;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;

/**
 * Prompts of the MV edit screen. reset() is called when a VIP-only sound effect was picked by a
 * user who is not VIP: the screen keeps its effect, and the user is offered to join VIP.
 */
public class MvController {

    /** The edit screen. */
    public interface ControllerListener {
    }

    private Activity activity;
    private ConfirmDialog vipDialog;

    public MvController(Activity activity, ControllerListener listener) {
        this.activity = activity;
    }

    public void reset() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (vipDialog == null) {
            vipDialog = new ConfirmDialog(activity);
            vipDialog.setGravity(Gravity.CENTER);
            vipDialog.hideTitle();
            vipDialog.setMessage(ResourceManager.getInstance().getString(R.string.vip_effect_tip));
            vipDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), null);
            vipDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.open_vip), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle handle, int position) {
                    Intent intent = new Intent(activity, BaseWebViewActivity.class);
                    intent.putExtra("base_webview_url", ApiConfig.memberUrl);
                    activity.startActivity(intent);
                }
            });
        }
        if (!vipDialog.isShowing()) {
            vipDialog.show();
        }
    }

    public void release() {
        if (vipDialog != null) {
            vipDialog.dismiss();
            vipDialog = null;
        }
        activity = null;
    }
}
