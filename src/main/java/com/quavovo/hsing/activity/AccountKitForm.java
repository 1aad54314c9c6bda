package com.quavovo.hsing.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ToastUtils;

import org.json.JSONObject;

/**
 * Shared steps of the password forms opened after an AccountKit phone check (RegisterActivity2,
 * FindPasswordActivity, BindPhoneActivity2).
 */
final class AccountKitForm {

    private AccountKitForm() {
    }

    /**
     * The number in the form the login uses, "+<country code>-<number>", from the extras
     * phone_num and code.
     */
    static String toLoginNumber(Intent intent) {
        return "+" + intent.getStringExtra("code") + "-" + intent.getStringExtra("phone_num");
    }

    /**
     * Shows the set-password form on the screen: its title, the checked number, the two password
     * fields and the submit button, which calls the screen. Returns the two fields.
     */
    static EditText[] show(BasicActivity activity, int titleRes, int submitRes, String mobile) {
        activity.setContentView(R.layout.activity_set_password);
        ToolbarHelper.setTitleResourceWithListener(activity.getToolbar(), activity, titleRes, activity.backListener);
        ((TextView) activity.findViewById(R.id.set_password_phone_tv)).setText(mobile);
        EditText password = (EditText) activity.findViewById(R.id.set_password_et);
        password.setHint(ResourceManager.getInstance().getString(R.string.please_input_pwd));
        EditText again = (EditText) activity.findViewById(R.id.set_password_again_et);
        again.setHint(ResourceManager.getInstance().getString(R.string.act_password_again));
        TextView submit = (TextView) activity.findViewById(R.id.set_password_submit_btn);
        submit.setText(ResourceManager.getInstance().getString(submitRes));
        submit.setOnClickListener((View.OnClickListener) activity);
        return new EditText[] { password, again };
    }

    /**
     * Returns the password when both fields hold the same one of at least 6 characters;
     * otherwise shows why and returns null.
     */
    static String checkPasswords(Context context, EditText password, EditText again) {
        String first = password.getText().toString().trim();
        String second = again.getText().toString().trim();
        if (first.length() < 6) {
            ToastUtils.showText(context, ResourceManager.getInstance().getString(R.string.password_at_least_6));
            return null;
        }
        if (!first.equals(second)) {
            ToastUtils.showText(context, ResourceManager.getInstance().getString(R.string.act_password_not_same));
            return null;
        }
        return first;
    }

    /**
     * The "rescode" of an apiHost reply, or -1 when the request failed or the body has none.
     */
    static int resultCode(int httpCode, String body) {
        if (httpCode != 200 || body == null) {
            return -1;
        }
        try {
            return new JSONObject(body).optInt("rescode", -1);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
