/*
 * Drives the phone-number-and-password login screen, with side routes for registration, password
 * recovery, country selection and Facebook login. At creation the country code and phone field are
 * filled either from the launching intent or from the most recently saved account, and only then
 * are the field listeners attached. A login request goes through SessionUtils with this activity
 * as the IntPairCallback; the result arrives in onIntPair and is posted to a main-thread Handler,
 * which calls onLoginSuccess or onLoginFailed. Registration and password recovery share one
 * AccountKitHelper flow, and the shared nextAction field decides which screen its result opens.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.facebook.CallbackManager;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.mvp.CountryCodeAct;
import com.quavovo.hsing.database.AccountDbHelper;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.IntPairCallback;
import com.quavovo.hsing.event.LoginEventDispatcher;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.GTAccount;
import com.quavovo.hsing.utils.AccountKitHelper;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.FacebookLoginHelper;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SessionUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.LengthLimitWatcher;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.zip.CryptoUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Acts as the login result callback (onIntPair) and as the click listener for the privacy-protocol
 * text only; every other view gets its own anonymous listener in setListeners.
 */
public class AccountLoginActivity extends BasicUmengReportActivity implements IntPairCallback, View.OnClickListener
{

    private RelativeLayout  countryZoneLayout;
    private TextView countryNameText;
    private TextView countryCodeText;
    private EditText passwordEditText;
    private TextView loginText;
    private TextView      forgetPasswordText;
    private TextView      countryHintText;
    private EditText phoneEditText;
    private Button          deletePhoneButton;
    private Button          deletePasswordButton;
    private TextView      registerText;
    private LinearLayout    fbButtonLayout;
    private TextView      protocolText;

    /**
     * Latest saved account, loaded in fillSavedAccount; doLogin sends its stored number and
     * password while numberEdited is false.
     */
    private GTAccount   account;
    /**
     * Trimmed lengths of the phone and password fields; the login button is enabled only while
     * both are above zero.
     */
    private int phoneLength;
    private int passwordLength;
    /**
     * Mirror the focus listeners; a delete button is shown only while its field is focused and
     * non-empty.
     */
    private boolean phoneFocused;
    private boolean passwordFocused;
    private ForegroundColorSpan primarySpan     = new ForegroundColorSpan(0xFF999999);
    private ForegroundColorSpan secondarySpan   = new ForegroundColorSpan(0xFF7495B9);
    /**
     * Dialling code sent with the number, 0 meaning none chosen; updateCountry shows the country
     * hint for 0.
     */
    private int countryCode = 0;
    /**
     * False only while the fields still show the saved account, so doLogin reuses its stored
     * credentials; any text change in either field sets it true.
     */
    private boolean numberEdited = false;
    private ConfirmDialog notRegisterDialog;
    /**
     * Where the AccountKit result leads: 1 opens registration, 2 opens password recovery, and it
     * is set just before each AccountKitHelper.startLogin call.
     */
    private int nextAction = 0;

    private FacebookLoginHelper facebookLogin;
    private CallbackManager callbackManager;

    private LoginHandler handler;

    /**
     * Builds the "phone not registered" dialog on first use and reuses it afterwards. Its positive
     * button starts the registration route, and its negative button clears the phone field.
     */
    private ConfirmDialog getNotRegisterDialog() {
        if(notRegisterDialog == null){
            notRegisterDialog = new ConfirmDialog(this);
            notRegisterDialog.setContentGravity(Gravity.CENTER);
            notRegisterDialog.setMessage(ResourceManager.getInstance().getString(R.string.phone_not_register));
            notRegisterDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.forward_to_register), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int index) {
                    dialog.cancel();
                    // Must be set before startLogin, because onActivityResult reads it to choose
                    // RegisterActivity2 as the target.
                    nextAction = 1;
                    AccountKitHelper.startLogin(AccountLoginActivity.this);
                    Analytics.reportEventNow(100174);
                }
            });
            notRegisterDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel),  new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int index) {
                    dialog.cancel();
                    phoneEditText.setText("");
                }
            });
        }
        return notRegisterDialog;
    }

    /**
     * Both overrides only report a fixed analytics event each.
     */
    @Override
    protected void isActivityAlive() {
        Analytics.reportEventNow(100008);
    }

    @Override
    protected void unregisterLogoutReceiver() {
        Analytics.reportEventNow(100009);
    }

    /**
     * Static so that it holds no strong reference to the activity; the weak reference lets a
     * destroyed activity be collected while messages are still queued. It is created in onCreate
     * with no looper argument, so messages are handled on the main thread.
     */
    private static class LoginHandler extends Handler
    {
        WeakReference<AccountLoginActivity> activityRef;
        LoginHandler(AccountLoginActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountLoginActivity activity = activityRef.get();
            // Drops results that arrive after the activity is gone or finishing, so no UI or
            // navigation work runs on a dead screen.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                // what 1 is the login result posted by onIntPair: arg1 1 means success, arg1 0
                // means failure with the reason in arg2, and any other arg1 is ignored.
                case 1:
                    if (msg.arg1 == 1) {
                        activity.onLoginSuccess();
                    }
                    else if (msg.arg1 == 0) {
                        activity.onLoginFailed(msg.arg2);
                    }
                    break;

                default:
                    throw new RuntimeException("eeee");
            }
        }
    }

    /**
     * Called from onDestroy so that a showing dialog is closed before the window goes away.
     */
    public void hideNotRegisterDialog() {
        if(notRegisterDialog!=null && notRegisterDialog.isShowing()) notRegisterDialog.cancel();
    }
    /**
     * Shows the lazily built dialog only if it is not already up, so repeated 404 results don't
     * stack it; the analytics event is still reported each time.
     */
    public void showNotRegisterDialog() {
        notRegisterDialog  = getNotRegisterDialog();
        if(!notRegisterDialog.isShowing()){
            notRegisterDialog.show();
        }
        Analytics.reportEventNow(100173);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 99 is handed to AccountKitHelper; the callback receives either an error text or
        // the verified phone id, token and code.
        if(requestCode == 99) {
            AccountKitHelper.handleLoginResult(requestCode, resultCode, data, new AccountKitHelper.LoginResultCallback() {
                @Override
                public void onLoginResult(String token, String errorText, String id, String code) {
                    // On error the user stays on this screen and the failure is reported to both
                    // analytics channels.
                    if (errorText != null) {
                        Toast.makeText(AccountLoginActivity.this, errorText, Toast.LENGTH_LONG).show();
                        Analytics.reportTypedEvent("register_fail", ResourceManager.getInstance().getString(R.string.register_failed) + "(http:0)(result:kitex:"+ errorText +")");
                        Analytics.logFacebookEvent(getApplicationContext(), "register_fail");
                    } else  {
                        Intent intent = new Intent();
                        intent.putExtra("phone_num", id);
                        intent.putExtra("token", token);
                        intent.putExtra("code", code);
                        // The verified phone data goes to registration (nextAction 1) or password
                        // recovery (nextAction 2), and this screen finishes.
                        if (nextAction == 1) {
                            intent.setClass(AccountLoginActivity.this, RegisterActivity2.class);
                        }
                        if (nextAction == 2) {
                            intent.setClass(AccountLoginActivity.this, FindPasswordActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
        else if (requestCode == 1 && resultCode == 2) { //选择国家
            Country country = (Country) data.getSerializableExtra("country");
            if (country != null) {
                // A code of 0 leaves the current code untouched; a non-zero code hides the hint
                // and is also persisted, so the next launch starts with it.
                if (country.mobileCode != 0) {
                    countryHintText.setVisibility(View.GONE);
                    countryCode = country.mobileCode;
                    AppPrefs.getInstance().setCountryCode(country.mobileCode);
                    countryCodeText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.country_code_s), country.mobileCode));
                }

                if (!TextUtils.isEmpty(country.name)) {
                    countryNameText.setText(country.name);
                }
            }
        }
        else {
            LoadingDialog2.hideLoading();
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back leaves this screen for GuideActivity instead of returning to whatever came before.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, GuideActivity.class);
        ActivityNavigator.startActivitySafely(this, intent);
        finish();
    }
    @Override
    public void onClick(View v) {
        // Only registered on protocolText, so any call opens the privacy page in the in-app web
        // view.
        Intent termOfUseIntent = new Intent(this, BaseWebViewActivity.class);
        termOfUseIntent.putExtra("actionbar_title", ResourceManager.getInstance().getString(R.string.privacy_title));

        termOfUseIntent.putExtra("base_webview_url", ApiConfig.PRIVACY_URL);
        termOfUseIntent.putExtra("isJump2FirstPage", true);
        termOfUseIntent.putExtra("isNoShowBottomTool", true);
        termOfUseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(termOfUseIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any login can start, so onIntPair always has a handler to post to until
        // onDestroy nulls it.
        handler = new LoginHandler(this);

        setContentView(R.layout.activity_account_login2);
        onSoftKeyboardStateChanged(true);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.login, backListener);

        // Read before initViews, because initViews passes this value to updateCountry.
        countryCode = AppPrefs.getInstance().getCountryCode();
        this.initViews();
        // A phone_num extra overrides the saved account: its phone_code becomes the persisted
        // country code. For example, phone_code 65 shows the code label and the SG name.
        String phoneNum = getIntent().getStringExtra("phone_num");
        int phoneCode = getIntent().getIntExtra("phone_code", 0);
        if(phoneNum != null){
            countryHintText.setVisibility(View.GONE);
            countryCode = phoneCode;
            AppPrefs.getInstance().setCountryCode(countryCode);
            countryCodeText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.country_code_s), phoneCode));
            // Only these dialling codes get a name here; any other code keeps the name that
            // initViews set from the earlier preference value.
            switch(phoneCode){
                case 1:
                    countryNameText.setText(ResourceManager.getInstance().getString(R.string.US));
                    break;
                case 60:
                    countryNameText.setText(ResourceManager.getInstance().getString(R.string.MY));
                    break;
                case 65:
                    countryNameText.setText(ResourceManager.getInstance().getString(R.string.SG));
                    break;
                case 84:
                    countryNameText.setText(ResourceManager.getInstance().getString(R.string.VN));
                    break;
                case 853:
                    countryNameText.setText(ResourceManager.getInstance().getString(R.string.MO));
                    break;
                case 852:
                    countryNameText.setText(ResourceManager.getInstance().getString(R.string.HK));
                    break;
                case 886:
                    countryNameText.setText(ResourceManager.getInstance().getString(R.string.TW));
                    break;
                case 86:
                    countryNameText.setText(ResourceManager.getInstance().getString(R.string.CN));
                    break;
            }
            // Marks the intent-supplied number as typed, so doLogin builds the number and hashes
            // the password from the fields instead of using a saved account.
            numberEdited = true;
            phoneEditText.setText(phoneNum);
            phoneLength = phoneEditText.length();
        }
        else {
            // Runs before setListeners, so the text and focus watchers don't fire while the saved
            // values are filled in.
            this.fillSavedAccount();
        }
        // Attached last so that the programmatic setText calls above don't reach the watchers or
        // flip numberEdited.
        this.setListeners();

        // Must exist before the Facebook button can be tapped, because the helper is built with it
        // and onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        Analytics.reportTypedEventChecked("register_and_login_into", "", true);
    }
    @Override
    protected void onDestroy() {
        // Stops login results from reaching this activity after destruction; onIntPair also
        // removes the listener once a result has arrived.
        LoginEventDispatcher.getInstance().removeListener(this);
        LoadingDialog2.hideLoading();
        // Clearing the weak reference and nulling the field means a late onIntPair posts nothing
        // and any queued message finds no activity.
        if (handler != null) {
            if (handler.activityRef != null) {
                handler.activityRef.clear();
            }
        }
        handler = null;
        hideNotRegisterDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like back; the method returns true for every item, so no menu item is
        // passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, GuideActivity.class);
            ActivityNavigator.startActivitySafely(this, intent);
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, and the kicked extra is not removed from the intent, so each
        // resume with that intent repeats the prompt and the event.
        checkKickedIntent();
    }
    /**
     * A touch that reaches the activity rather than a child view hides the soft keyboard of
     * whichever view has focus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return super.onTouchEvent(event);
    }

    /**
     * Turns a leading "%2b" back into "+", so "%2b6591234567" becomes "+6591234567".
     */
    private String decodeNumber(String number){
        if (number.startsWith("%2b"))
            return number.replace("%2b", "+");
        return number;
    }
    /**
     * Used for saved numbers without a dash: the prefix length comes from the current countryCode
     * field, not from the number itself. With countryCode 65, "+6591234567" drops 3 characters and
     * leaves "91234567".
     */
    private void fillPhoneNumber(String number){
        if(!TextUtils.isEmpty(number)){
            // strip the "+<country code>" prefix
            String numbers = number.substring(("+" + countryCode).length());
            phoneEditText.setText(numbers);
        }
    }
    /**
     * Code 0 only shows the hint and leaves the name and code labels as they are; otherwise the
     * name comes from CountryManager.
     */
    private void updateCountry(int code){
        if (code == 0)
        {
            countryHintText.setVisibility(View.VISIBLE);
        }
        else
        {
            String name = CountryManager.getInstance().getCountryName(code);
            countryHintText.setVisibility(View.GONE);
            countryCodeText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.country_code_s), code));
            countryNameText.setText(name);
        }
    }

    private void initViews(){
        TextView tvLoginByOtherWay = findViewById(R.id.tv_login_by_other_way);
        tvLoginByOtherWay.setText(ResourceManager.getInstance().getString(R.string.login_by_other_way));

        TextView tvFacebookLogin = findViewById(R.id.tv_facebook_login);
        tvFacebookLogin.setText(ResourceManager.getInstance().getString(R.string.facebook_login));

        TextView tvCountryAndZone = findViewById(R.id.tv_country_and_zone);
        tvCountryAndZone.setText(ResourceManager.getInstance().getString(R.string.country_and_zone));

        countryZoneLayout = findViewById(R.id.country_and_zone_rlayout);
        countryNameText = findViewById(R.id.country_name_tv);
        countryCodeText = findViewById(R.id.country_code_tv);
        countryHintText = findViewById(R.id.country_hint_tv);
        countryHintText.setText(ResourceManager.getInstance().getString(R.string.please_select_country_zone));
        // countryCode already holds the preference value here, so the row shows the last chosen
        // country before any intent override.
        updateCountry(countryCode);

        phoneEditText = findViewById(R.id.activity_account_login_phone_number);
        phoneEditText.setHint(ResourceManager.getInstance().getString(R.string.please_input_number));
        passwordEditText = findViewById(R.id.activity_account_login_password);
        passwordEditText.setHint(ResourceManager.getInstance().getString(R.string.please_input_pwd));
        // Gives the password field the same typeface as the phone field.
        passwordEditText.setTypeface(phoneEditText.getTypeface());
        deletePhoneButton = findViewById(R.id.activity_account_login_btn_delete_phone_number);
        deletePasswordButton = findViewById(R.id.activity_account_login_btn_delete_password);

        loginText = findViewById(R.id.activity_account_login_btn_login);
        loginText.setText(ResourceManager.getInstance().getString(R.string.login));
        registerText = findViewById(R.id.activity_account_login_register_tv);
        registerText.setText(ResourceManager.getInstance().getString(R.string.fast_register));
        forgetPasswordText = findViewById(R.id.activity_account_login_forget_password_tv);
        forgetPasswordText.setText(ResourceManager.getInstance().getString(R.string.find_password));

        fbButtonLayout = findViewById(R.id.fb_btn);

        protocolText = findViewById(R.id.user_protocol_tv);
        String profix = ResourceManager.getInstance().getString(R.string.user_protocol_one);
        String suffix = ResourceManager.getInstance().getString(R.string.user_protocol_two);
        // The prefix gets primarySpan over its length; the underlined suffix is appended and gets
        // secondarySpan from that position to the end, so the two parts are coloured differently.
        SpannableStringBuilder spanText = new SpannableStringBuilder();
        spanText.append(profix);
        int pos = spanText.length();
        spanText.setSpan(primarySpan, 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String str = "<u>"+suffix+"</u>";
        spanText.append(Html.fromHtml(str));
        spanText.setSpan(secondarySpan, pos, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolText.setText(spanText);
    }
    /**
     * Picks the credentials and, if the network is up, starts the login with type 1; the result
     * comes back through onIntPair. Without a network only a toast is shown.
     */
    private void doLogin(){
        String loginNumber;
        String loginPassword;
        if (numberEdited) {
            // Typed values use the "+code-digits" form, so code 60 and "123456789" give
            // "+60-123456789". The typed password is sent as its SHA-1 hash.
            loginNumber = "+" + countryCode + "-" + phoneEditText.getText().toString().trim();
            loginPassword = CryptoUtils.hash(passwordEditText.getText().toString().trim(), "SHA-1");
        }
        else {
            // While nothing has been edited, the stored number and stored password value are sent
            // exactly as saved.
            loginNumber = account.number;
            loginPassword = account.password;
        }
        if (NetworkMonitor.isNetworkConnected()) {
            SessionUtils.login(this, this, 1, loginNumber, loginPassword);
        }
        else {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
        }
    }

    /**
     * Closes the loading dialog, opens MainActivity with the ad flag and finishes this screen.
     */
    private void onLoginSuccess(){
        Analytics.reportWithParam("login_result", "login_success", ResourceManager.getInstance().getString(R.string.umeng_login_result_success));
        LoadingDialog2.hideLoading();
        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.putExtra("extra_is_show_ad", true);
        ActivityNavigator.startActivitySafely(this, mainActivity);
        HSingApplication.isDebug = true;
        finish();
    }
    /**
     * The reason code picks the reaction: 401 is a wrong password, 404 is an unregistered number
     * that gets the register prompt, and any other code is passed to ToastUtils.showTextResource.
     */
    private void onLoginFailed(int result){
        Analytics.reportWithParam("login_result", "login_failed", String.format(Locale.US, ResourceManager.getInstance().getString(R.string.umeng_login_result_failed), result));
        LoadingDialog2.hideLoading();
        if(result == 401){
            ToastUtils.showText(getApplicationContext(), HSingApplication.getStringRes(R.string.password_error));
        }
        else if (result == 404) {
            showNotRegisterDialog();
        }
        else{
            ToastUtils.showTextResource(this, result);
        }
    }

    private void checkKickedIntent()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            // A true "kicked" extra shows the forced-logout toast and posts event 6602 with
            // payloadH set.
            if (intent.getBooleanExtra("kicked", false)) {
                ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.forced_logout_prompt));
                AppLogger.info("TEST", "EXIT_KROOM accountlogin");
                EventBus.EventMessage message = new EventBus.EventMessage(6602);
                message.payloadH = true;
                EventBus.getInstance().post(message);
            }
        }
    }

    /**
     * Fills the fields from the latest saved account. Only numbers starting with "+" are filled: a
     * dashed number such as "+60-123456789" shows the part after the first dash, and others go
     * through decodeNumber and fillPhoneNumber.
     */
    private void fillSavedAccount(){
        account = AccountDbHelper.getInstance(getApplicationContext()).getLatestAccount();
        if(account!=null){
            AppLogger.info("AccountLoginActivity", "try to login " + account.toString());
            String number = account.number;
            if(number!=null && (number.startsWith("+"))){
                if (account.number.contains("-")) {
                    String[] numbers = account.number.split("-");
                    phoneEditText.setText(numbers[1]);
                }
                else {
                    fillPhoneNumber(decodeNumber(account.number));
                }

                // placeholder text; the saved password is used as long as nothing is edited
                if(TextUtils.isEmpty(account.password)) {
                    passwordEditText.setText("");
                }
                else {
                    passwordEditText.setText("123456");
                    passwordEditText.setSelection(6);
                }

                // Lets doLogin send the saved number and password until the user changes either
                // field.
                numberEdited = false;
                // Lengths are computed by hand here because the watchers that normally keep them
                // are attached later in onCreate.
                phoneLength = phoneEditText.getText().toString().length();
                passwordLength = passwordEditText.getText().toString().length();

                // The focus flags are still false at this point, so both delete buttons end up
                // hidden; the login button is enabled only if both fields got text.
                if(phoneLength > 0){
                    if(phoneFocused) deletePhoneButton.setVisibility(View.VISIBLE);
                }
                else{
                    deletePhoneButton.setVisibility(View.GONE);
                }
                if(passwordLength > 0){
                    if(passwordFocused) deletePasswordButton.setVisibility(View.VISIBLE);
                }
                else{
                    deletePasswordButton.setVisibility(View.GONE);
                }
                if(phoneLength > 0 && passwordLength > 0){
                    loginText.setEnabled(true);
                }
                else{
                    loginText.setEnabled(false);
                }
                // In every branch the phone or password field loses focus after the fields are
                // filled.
                if(phoneEditText.isFocused()) phoneEditText.clearFocus();
            }else {
                if (passwordEditText.isFocused()) passwordEditText.clearFocus();
            }
        }else {
            if (passwordEditText.isFocused()) passwordEditText.clearFocus();
        }
    }
    /**
     * Wires all view listeners; it must run after initViews has found the views.
     */
    private void setListeners(){
        countryZoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountLoginActivity.this, CountryCodeAct.class);
                intent.putExtra("extra_allow_privacy", false);
                // Request code 1 must match the branch in onActivityResult that reads the chosen
                // country.
                startActivityForResult(intent, 1);
                Analytics.reportEventNow(100010);
            }
        });
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the field and checks the code label text, not the numeric
                // countryCode.
                String countryCode = countryCodeText.getText().toString().trim();
                if (TextUtils.isEmpty(countryCode)) {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.please_select_country_zone));
                }
                else{
                    HSingApplication.isDebug = false;
                    doLogin();
                    Analytics.reportEventNow(100011);
                }
            }
        });
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration and password recovery start the same AccountKit flow; only
                // nextAction differs, and it picks the screen opened on success.
                nextAction = 1;
                AccountKitHelper.startLogin(AccountLoginActivity.this);
                Analytics.reportTypedEventChecked("register_btn_click", "", true);
                Analytics.reportEventNow(100013);
            }
        });
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction = 2;
                AccountKitHelper.startLogin(AccountLoginActivity.this);
                Analytics.reportEventNow(100014);
            }
        });
        // Keeps phoneLength and the login-button state in step with the phone field; any change,
        // including clearing the field, switches doLogin to the typed values.
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so a field with only spaces counts as empty and keeps the login button
                // disabled.
                phoneLength = s.toString().trim().length();
                if(phoneLength > 0 && passwordLength > 0){
                    loginText.setEnabled(true);
                }
                else {
                    loginText.setEnabled(false);
                }
                if(phoneLength > 0){
                    if(phoneEditText.isFocused()){
                        deletePhoneButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    deletePhoneButton.setVisibility(View.GONE);
                }
                numberEdited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                numberEdited = true;
            }
        });
        phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the delete button only when the field gains focus with text in it, and
                // hides it on focus loss.
                phoneFocused = hasFocus;
                if(hasFocus && phoneEditText.getText().toString().length() > 0){
                    deletePhoneButton.setVisibility(View.VISIBLE);
                }
                else{
                    deletePhoneButton.setVisibility(View.GONE);
                }
            }
        });
        // LengthLimitWatcher is given Integer.MAX_VALUE; super.afterTextChanged still runs before
        // numberEdited is set.
        passwordEditText.addTextChangedListener(new LengthLimitWatcher(passwordEditText, Integer.MAX_VALUE, true)
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                super.afterTextChanged(s);
                numberEdited = true;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates passwordLength and the button state the same way as the phone watcher,
                // using the focus flag instead of isFocused.
                passwordLength = s.toString().trim().length();
                if(phoneLength > 0 && passwordLength > 0){
                    loginText.setEnabled(true);
                }
                else {
                    loginText.setEnabled(false);
                }
                if(passwordLength > 0){
                    if(passwordFocused){
                        deletePasswordButton.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    deletePasswordButton.setVisibility(View.GONE);
                }
                numberEdited = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        // Clearing the text fires the phone watcher, which zeroes phoneLength, disables login and
        // sets numberEdited; focus then moves back to the phone field.
        deletePhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneEditText.setText("");
                if(passwordEditText.isFocused()) passwordEditText.clearFocus();
                phoneEditText.requestFocus();
            }
        });
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passwordFocused = hasFocus;
                if(hasFocus && passwordEditText.getText().toString().length() > 0){
                    deletePasswordButton.setVisibility(View.VISIBLE);
                }
                else{
                    deletePasswordButton.setVisibility(View.GONE);
                }
            }
        });
        // Works like the phone delete button: the password watcher fires and focus moves back to
        // the password field.
        deletePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditText.setText("");
                if(phoneEditText.isFocused()) phoneEditText.clearFocus();
                passwordEditText.requestFocus();
            }
        });
        fbButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper and its listener are created once, on the first tap, and reused
                // afterwards; they depend on the callbackManager made in onCreate.
                if(facebookLogin == null) {
                    facebookLogin = new FacebookLoginHelper(callbackManager);
                    facebookLogin.setListener(new FacebookLoginHelper.ProfileListener() {
                        @Override
                        public void onProfileLoaded(String accessToken, String facebookFirst, String facebookLast) {
                            // A profile that arrives after the screen has started finishing is
                            // ignored; otherwise login uses type 3 with the access token and last
                            // name.
                            if(isFinishing()) return;
                            LoadingDialog2.hideLoading();
                            SessionUtils.login(AccountLoginActivity.this, AccountLoginActivity.this, 3, accessToken, facebookLast);
                        }
                    });
                }
                // Shown before the Facebook flow starts, and hidden either in onActivityResult or
                // when the profile arrives.
                LoadingDialog2.showLoading(AccountLoginActivity.this);

                facebookLogin.login(AccountLoginActivity.this);
                Analytics.reportTypedEventChecked("register_fb_btn_click", "", true);
                Analytics.reportEventNow(100012);
            }
        });
        // The activity's own onClick opens the privacy page.
        protocolText.setOnClickListener(this);
    }

    /**
     * Receives the login result as a sub type and a reason, stamps startTime, removes itself as
     * listener and passes the pair to the main-thread handler.
     */
    @Override
    public void onIntPair(int arg1, int arg2) {
        HSingApplication.getInstance().startTime = System.currentTimeMillis();
        AppLogger.info("AccountLoginActivity", "login res: sub_type=" + arg1 + ",reason=" + arg2);
        LoginEventDispatcher.getInstance().removeListener(this);
        if (handler != null) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = arg1;
            message.arg2 = arg2;
            // Any pending result message is removed first, so only the newest result is handled.
            handler.removeMessages(1);
            handler.sendMessage(message);
        }
    }

}
