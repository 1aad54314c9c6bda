/*
 * Lets a logged-in user bind a Facebook account or a phone number to their app account. A Facebook
 * bind passes through FacebookLoginHelper, whose results arrive in onActivityResult and are
 * forwarded to callbackManager. The helper then calls onProfileLoaded, which sends bindFacebook,
 * and its outcome arrives as event 704 in onEvent. A phone bind starts AccountKitHelper; a result
 * with request code 99 opens BindPhoneActivity2. onResume rebuilds both rows from AppPreferences,
 * so returning to the screen shows whatever binding is stored.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.facebook.CallbackManager;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.AccountKitHelper;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.FacebookFriendsHelper;
import com.quavovo.hsing.utils.FacebookLoginHelper;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

public class AccountBindingActivity extends BasicActivity implements View.OnClickListener, FacebookLoginHelper.ProfileListener, EventBus.EventSubscriber {

    private TextView mobileText;
    private TextView facebookText;
    private Button mobileButton;
    private Button facebookButton;

    private FacebookLoginHelper facebookLogin;
    private CallbackManager callbackManager;

    /**
     * Account string from the Facebook profile, held until the 704 success event so it can be
     * shown on the Facebook row.
     */
    private String pendingPhone;

    /**
     * Only a number that begins with "%2b" is changed, and then every "%2b" in it becomes "+".
     * Example: "%2b886912345678" becomes "+886912345678"; "886912345678" is returned unchanged.
     */
    private String fixPlusEncoding(String phoneNum) {
        if (phoneNum.startsWith("%2b")) {
            return phoneNum.replace("%2b", "+");
        } else {
            return phoneNum;
        }
    }

    private void showMobileNumber(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return;
        }

        // Strips "+" plus the stored country code by length. Example: with country code "886",
        // "+886912345678" loses its first 4 characters and shows "912345678".
        String tip = "+" + AppPrefs.getInstance().getCountryCode();
        String num = phoneNum.substring(tip.length());
        mobileText.setText(num);
    }

    private void initView() {

        ((TextView) findViewById(R.id.tv_account_binding_tip)).setText(ResourceManager.getInstance().getString(R.string.account_binding_tip));
        facebookText = (TextView) findViewById(R.id.activity_account_binding_facebook_tv);
        facebookText.setText(ResourceManager.getInstance().getString(R.string.Facebook));
        mobileText = (TextView) findViewById(R.id.activity_account_binding_mobile_tv);
        //set default text
        mobileText.setText(ResourceManager.getInstance().getString(R.string.bind_phone));
        facebookButton = (Button) findViewById(R.id.activity_account_binding_facebook_btn);
        facebookButton.setText(ResourceManager.getInstance().getString(R.string.bind));

        mobileButton = (Button) findViewById(R.id.activity_account_binding_mobile_btn);
        mobileButton.setText(ResourceManager.getInstance().getString(R.string.bind));


        facebookButton.setOnClickListener(this);
        mobileButton.setOnClickListener(this);

        // One CallbackManager is created per screen and shared with the lazily built
        // FacebookLoginHelper, so Facebook login results passed to it reach that helper.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onProfileLoaded(String userId, String userAccount, String userName) {
        if (isFinishing()) {
            return;
        }

        // Stored before the request is sent because the bind result arrives later and
        // asynchronously as event 704.
        this.pendingPhone = userAccount;

        LoadingDialog2.show(AccountBindingActivity.this, R.string.binding);
        FacebookFriendsHelper.bindFacebook(HSingApplication.getInstance().getUid(),
                HSingApplication.getInstance().getToken(), userId, userName, userAccount);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with request code 99 go to AccountKitHelper; every other code is handed to the
        // Facebook CallbackManager.
        if (requestCode == 99) {
            AccountKitHelper.handleLoginResult(requestCode, resultCode, data, new AccountKitHelper.LoginResultCallback() {
                @Override
                public void onLoginResult(String code, String token, String phoneTxt, String phoneCountry) {
                    // A non-null token is only shown as a toast. Otherwise BindPhoneActivity2
                    // receives phoneTxt under "phone_num", code under "token" and phoneCountry
                    // under "code".
                    if (token != null) {
                        Toast.makeText(AccountBindingActivity.this, token, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent();
                        i.putExtra("phone_num", phoneTxt);
                        i.putExtra("token", code);
                        i.putExtra("code", phoneCountry);

                        i.setClass(AccountBindingActivity.this, BindPhoneActivity2.class);
                        startActivity(i);
                    }
                }
            });
        } else {
            //call facebook login
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_account_binding_facebook_btn: {
                // Built on first tap and reused, so later taps keep the same listener and callback
                // manager.
                if (facebookLogin == null) {
                    facebookLogin = new FacebookLoginHelper(callbackManager);
                    facebookLogin.setListener(AccountBindingActivity.this);
                }
                facebookLogin.login(AccountBindingActivity.this);
                break;
            }

            case R.id.activity_account_binding_mobile_btn: {
                AccountKitHelper.startLogin(AccountBindingActivity.this);
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_binding);

        EventBus.getInstance().register(AccountBindingActivity.this, new int[]{
                704,
        });

        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.account_binding, backListener);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingDialog2.dismiss();
        EventBus.getInstance().unregister(AccountBindingActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-null stored Facebook name means the account is bound: the name is shown and the
        // button disabled. Null restores the unbound label and enabled button.
        String fbName = AppPreferences.getInstance().getBindFacebookName();
        if (fbName != null) {
            facebookText.setText("" + fbName);

            facebookButton.setEnabled(false);
            facebookButton.setText(ResourceManager.getInstance().getString(R.string.already_binding));

        } else {
            facebookText.setText(ResourceManager.getInstance().getString(R.string.Facebook));
            facebookButton.setEnabled(true);
            facebookButton.setText(ResourceManager.getInstance().getString(R.string.bind));

        }

        String phoneNum = AppPreferences.getInstance().getBindMobile();
        if (phoneNum != null) {
            // A stored number containing a dash shows only the second piece. Example:
            // "886-912345678" shows "912345678". Without a dash it goes through fixPlusEncoding
            // and then has its "+country code" prefix removed.
            if (phoneNum.contains("-")) {
                String[] phoneArray = phoneNum.split("-");
                mobileText.setText(phoneArray[1]);
            } else {
                showMobileNumber(fixPlusEncoding(phoneNum));
            }
            mobileButton.setEnabled(false);
            mobileButton.setText(ResourceManager.getInstance().getString(R.string.already_binding));
        } else {
            mobileButton.setEnabled(true);
            mobileButton.setText(ResourceManager.getInstance().getString(R.string.bind));
        }

    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        switch (msg.code) {
            case 704:
                // The dialog shown in onProfileLoaded is dismissed on every 704 event, whether it
                // reports success or failure.
                LoadingDialog2.dismiss();

                if (msg.handleError()) {
                    return;
                }
                if (msg.success) {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.bind_success));
                    facebookText.setText("" + pendingPhone);

                    facebookButton.setEnabled(false);
                    facebookButton.setText(ResourceManager.getInstance().getString(R.string.already_binding));

                    // Done only after a successful bind, so the red-dot state in AppPreferences is
                    // reset only then.
                    AppPreferences.getInstance().resetRedDots();

                } else {
                    // On failure msg.data is expected to be an Integer error code; the cast
                    // assumes this.
                    int error = (Integer) msg.data;
                    // 302 - Facebook have binded.
                    if (error == 302) {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.this_facebook_had_binded));
                    } else {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.bind_fail));
                    }
                }
                break;
        }

    }
}
