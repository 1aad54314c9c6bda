/*
 * Completes sign-up for a phone number already checked through AccountKit. onClick validates the
 * two password fields through AccountKitForm, hashes the password and posts mobile, hash and token
 * to registerByAccountKitUrl. A 200 result goes on to SessionUtils.login with the same mobile and
 * hash. The login outcome returns through onIntPair, which opens SetBriefInfoActivity on success
 * or shows the reason. The loading dialog stays up from the request until the login answer or
 * destroy.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.IntPairCallback;
import com.quavovo.hsing.event.LoginEventDispatcher;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SessionUtils;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.zip.CryptoUtils;

import java.util.HashMap;

/**
 * Sign-up after the AccountKit phone check (extras phone_num, code = country code, token =
 * AccountKit token): the user sets a password, the account is registered at
 * registerByAccountKitUrl, then logged in as a phone login (type 1) and sent on to
 * SetBriefInfoActivity.
 */
public class RegisterActivity2 extends BasicActivity implements View.OnClickListener, IntPairCallback {

    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    /**
     * Login number built from the intent's phone_num and code extras.
     */
    private String mobile;
    private String accountKitToken;
    /**
     * Kept after registering so the login uses the exact hash that was sent.
     */
    private String passwordHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobile = AccountKitForm.toLoginNumber(getIntent());
        accountKitToken = getIntent().getStringExtra("token");
        // Index 0 is the password field and index 1 the repeat field.
        EditText[] fields = AccountKitForm.show(this, R.string.register2, R.string.register2, mobile);
        passwordEdit = fields[0];
        passwordAgainEdit = fields[1];
    }

    @Override
    public void onClick(View v) {
        // A null result means the passwords were rejected, and nothing is sent.
        String password = AccountKitForm.checkPasswords(this, passwordEdit, passwordAgainEdit);
        if (password == null) {
            return;
        }
        // Only this SHA-1 digest is sent or stored here; the plain password is not kept in a
        // field.
        passwordHash = CryptoUtils.hash(password, "SHA-1");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", mobile);
        params.put("passwd", passwordHash);
        params.put("account_kit_token", accountKitToken);
        LoadingDialog2.show(this, R.string.loading);
        ApiClient.request(ApiConfig.registerByAccountKitUrl, "register_by_account_kit", ApiClient.HttpMethod.POST,
                params, new ApiClient.Callback() {
                    @Override
                    public void onResult(int code, String body, int requestId, Object extra) {
                        // Dismissed before the finishing check so the dialog does not outlive a
                        // closing screen.
                        LoadingDialog2.dismiss();
                        if (isFinishing()) {
                            return;
                        }
                        // Combines the HTTP code and the body's result into one code that the
                        // branches below test.
                        int rescode = AccountKitForm.resultCode(code, body);
                        if (rescode == 200) {
                            // The new account logs in like a phone number login.
                            SessionUtils.login(RegisterActivity2.this, RegisterActivity2.this, 1, mobile, passwordHash);
                        } else if (rescode == 404) {
                            // 404 is the already-registered answer and, unlike other failures, is
                            // not reported to Analytics.
                            ToastUtils.showText(RegisterActivity2.this, ResourceManager.getInstance().getString(R.string.this_phone_had_registered));
                        } else {
                            ToastUtils.showText(RegisterActivity2.this, ResourceManager.getInstance().getString(R.string.register_failed));
                            // The report carries both the HTTP code and the result code, for
                            // example "(http:200)(result:500)".
                            Analytics.reportTypedEvent("register_fail", ResourceManager.getInstance().getString(R.string.register_failed) + "(http:" + code + ")(result:" + rescode + ")");
                        }
                    }
                }, 0, null);
    }

    @Override
    public void onIntPair(final int subType, final int reason) {
        // One answer per login attempt, so the listener is removed at once.
        LoginEventDispatcher.getInstance().removeListener(this);
        // The answer may come on another thread; dialog, toast and navigation need the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialog2.dismiss();
                if (isFinishing()) {
                    return;
                }
                if (subType == 1) {
                    // Start time is set before the profile setup screen opens.
                    HSingApplication.getInstance().startTime = System.currentTimeMillis();
                    startActivity(new Intent(RegisterActivity2.this, SetBriefInfoActivity.class));
                    finish();
                } else {
                    ToastUtils.showTextResource(RegisterActivity2.this, reason);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unhooks a pending login so no answer reaches a destroyed activity.
        LoginEventDispatcher.getInstance().removeListener(this);
        LoadingDialog2.dismiss();
        super.onDestroy();
    }
}
