/*
 * Lets the user set a password and bind the phone number they just verified to the account they
 * are logged in with. The number and the two password fields come from AccountKitForm. On submit,
 * the password is checked and hashed, then posted together with the account's uid and token and
 * the verification token. The server's rescode decides what happens next: the screen closes with
 * RESULT_OK, or a toast explains the failure.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.zip.CryptoUtils;

import java.util.HashMap;

/**
 * Binds the AccountKit-checked phone (extras phone_num, code = country code, token = AccountKit
 * token) to the logged-in account with a password, at bindMobileByAccountKitUrl. Opened from
 * AccountBindingActivity.
 */
public class BindPhoneActivity2 extends BasicActivity implements View.OnClickListener {

    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once and kept: it is shown on the form, sent as bind_mobile and, once the bind
        // succeeds, stored as the bound mobile.
        mobile = AccountKitForm.toLoginNumber(getIntent());
        EditText[] fields = AccountKitForm.show(this, R.string.bind_phone, R.string.bind, mobile);
        passwordEdit = fields[0];
        passwordAgainEdit = fields[1];
    }

    @Override
    public void onClick(View v) {
        // A null password means the toast explaining the problem has already been shown, so
        // nothing is sent.
        String password = AccountKitForm.checkPasswords(this, passwordEdit, passwordAgainEdit);
        if (password == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("bind_mobile", mobile);
        // Only the SHA-1 hash from CryptoUtils.hash goes into the request; the password itself is
        // never sent.
        params.put("bind_passwd", CryptoUtils.hash(password, "SHA-1"));
        params.put("account_kit_token", getIntent().getStringExtra("token"));
        // The dialog is dismissed in the callback, and again in onDestroy in case the screen goes
        // away before the reply arrives.
        LoadingDialog2.show(this, R.string.binding);
        ApiClient.request(ApiConfig.bindMobileByAccountKitUrl, "bind_phone_by_account_kit", ApiClient.HttpMethod.POST,
                params, new ApiClient.Callback() {
                    @Override
                    public void onResult(int code, String body, int requestId, Object extra) {
                        LoadingDialog2.dismiss();
                        // The dialog is dismissed before this check, so a reply that comes after
                        // finish() still clears it.
                        if (isFinishing()) {
                            return;
                        }
                        // A value of -1 covers a non-200 HTTP status, a null body, a body that is
                        // not JSON and a body without rescode; all of these show the network tip.
                        int rescode = AccountKitForm.resultCode(code, body);
                        if (rescode == 200) {
                            AppPreferences.getInstance().setBindMobile(mobile);
                            ToastUtils.showText(BindPhoneActivity2.this, ResourceManager.getInstance().getString(R.string.bind_success));
                            // RESULT_OK tells the caller that the bind went through.
                            setResult(RESULT_OK);
                            finish();
                        } else if (rescode == 404) {
                            ToastUtils.showText(BindPhoneActivity2.this, ResourceManager.getInstance().getString(R.string.this_phone_had_binded));
                        } else if (rescode == -1) {
                            ToastUtils.showText(BindPhoneActivity2.this, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                        } else {
                            // Any other rescode, such as 500, is reported as a general bind
                            // failure.
                            ToastUtils.showText(BindPhoneActivity2.this, ResourceManager.getInstance().getString(R.string.bind_fail));
                        }
                    }
                }, 0, null);
    }

    @Override
    protected void onDestroy() {
        LoadingDialog2.dismiss();
        super.onDestroy();
    }
}
