/*
 * Sets a new password for a number checked by AccountKit. onCreate shows the shared form and keeps
 * its two fields. onClick validates them and posts the hashed password with the AccountKit token,
 * and the reply either opens the login screen or shows a reason. The number sent as mobile is
 * built once in onCreate, so onClick relies on onCreate having run. The loading dialog shown
 * before the request is dismissed both by the reply and by onDestroy.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.zip.CryptoUtils;

import java.util.HashMap;

/**
 * Password reset after the AccountKit phone check (extras phone_num, code = country code, token =
 * AccountKit token): the new password goes to updatePasswordByAccountKitUrl, then the login
 * screen opens with the number filled in.
 */
public class FindPasswordActivity extends BasicActivity implements View.OnClickListener {

    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, code "44" and phone_num "7000" give "+44-7000", the form shown on screen
        // and sent as mobile.
        mobile = AccountKitForm.toLoginNumber(getIntent());
        EditText[] fields = AccountKitForm.show(this, R.string.find_password, R.string.ok, mobile);
        passwordEdit = fields[0];
        passwordAgainEdit = fields[1];
    }

    @Override
    public void onClick(View v) {
        // A null result means a toast has already said why (fewer than 6 characters after
        // trimming, or the two fields differ), so nothing is sent.
        String password = AccountKitForm.checkPasswords(this, passwordEdit, passwordAgainEdit);
        if (password == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", mobile);
        // The trimmed password goes out as its SHA-1 hash, not as typed.
        params.put("passwd", CryptoUtils.hash(password, "SHA-1"));
        params.put("account_kit_token", getIntent().getStringExtra("token"));
        LoadingDialog2.show(this, R.string.loading);
        ApiClient.request(ApiConfig.updatePasswordByAccountKitUrl, "update_passwd_by_account_kit", ApiClient.HttpMethod.POST,
                params, new ApiClient.Callback() {
                    @Override
                    public void onResult(int code, String body, int requestId, Object extra) {
                        // The dialog is dismissed before the finishing check so it does not stay
                        // up when the screen is already closing.
                        LoadingDialog2.dismiss();
                        if (isFinishing()) {
                            return;
                        }
                        // resultCode gives -1 for a non-200 HTTP status, a null body, unparsable
                        // JSON or a body without rescode, so all of these lead to the network
                        // message; 200 is success and 404 means the number has no account.
                        int rescode = AccountKitForm.resultCode(code, body);
                        if (rescode == 200) {
                            ToastUtils.showText(FindPasswordActivity.this, ResourceManager.getInstance().getString(R.string.act_password_updated));
                            openLogin();
                        } else if (rescode == 404) {
                            ToastUtils.showText(FindPasswordActivity.this, ResourceManager.getInstance().getString(R.string.phone_not_register));
                        } else if (rescode == -1) {
                            ToastUtils.showText(FindPasswordActivity.this, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                        } else {
                            ToastUtils.showText(FindPasswordActivity.this, ResourceManager.getInstance().getString(R.string.modify_fail_retry));
                        }
                    }
                }, 0, null);
    }

    /**
     * AccountLoginActivity fills in phone_num with the country code phone_code.
     */
    private void openLogin() {
        Intent intent = new Intent(this, AccountLoginActivity.class);
        intent.putExtra("phone_num", getIntent().getStringExtra("phone_num"));
        int phoneCode = 0;
        try {
            // A code that is not a number leaves phone_code at 0 instead of failing; "44" gives
            // 44.
            phoneCode = Integer.parseInt(getIntent().getStringExtra("code"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        intent.putExtra("phone_code", phoneCode);
        ActivityNavigator.startActivitySafely(this, intent);
        // Closing this screen keeps it out of the stack behind the login screen.
        finish();
    }

    /**
     * Back leads to the login screen, where this screen was opened from.
     */
    @Override
    public void onBackPressed() {
        // Unlike openLogin, no number is passed along here.
        ActivityNavigator.startActivitySafely(this, new Intent(this, AccountLoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers leaving while the request is still pending, since otherwise only its callback
        // would dismiss the dialog.
        LoadingDialog2.dismiss();
        super.onDestroy();
    }
}
