/*
 * Binds a phone number to the signed-in account through a chain of server requests. The user picks
 * a country code, enters a number and a password, and asks for an SMS code. The send button first
 * asks the server whether the number is free (checkPhoneRegistered(true)), then calls
 * sendActivationCode, which starts a once-per-second countdown that keeps the send button
 * disabled. The bind button checks the number again (checkPhoneRegistered(false)), verifies the
 * typed code in isActivityAlive, and only then posts the bind request in registerLogoutReceiver,
 * which saves the number and finishes with RESULT_OK. The mobile field, rebuilt as "+code-number"
 * before each step, carries the number from one request to the next.
 */
package com.quavovo.hsing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.mvp.CountryCodeAct;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.ApiClient.Callback;
import com.quavovo.hsing.utils.http.ApiClient.HttpMethod;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.TipPopup;
import com.quavovo.hsing.zip.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Also acts as the one focus listener for all three input fields, so onFocusChange tells them
 * apart by view id.
 */
public class BindPhoneActivity extends BasicActivity implements OnFocusChangeListener {
    /**
     * Trimmed length of the code field, kept current by its text watcher; the bind button is
     * enabled only while this and the phone and password lengths are all above zero.
     */
    private int activationCodeLength;
    /**
     * Number in "+countryCode-number" form; for example, code 44 and input "123456" give
     * "+44-123456". It is written on each send or bind click and read later by the request
     * callbacks, so a callback always uses the number built most recently.
     */
    private String mobile;
    /**
     * Result of CryptoUtils.hash over the URL-encoded password with "SHA-1", set by the bind click
     * and sent as bind_passwd.
     */
    private String passwordHash;
    /**
     * The countdown currently scheduled on timer; replaced by every send request and cancelled
     * from the send callback, from the countdown itself and in onDestroy.
     */
    private TimerTask countdownTask;
    /**
     * Focus flags set by onFocusChange; the text watchers show a field's delete button only while
     * that field has focus.
     */
    private boolean phoneFocused;
    private boolean passwordFocused;
    private boolean passwordVisible;
    private boolean activationCodeFocused;
    private RelativeLayout countryAndZoneLayout;
    private TextView countryNameTv;
    private TextView countryCodeTv;
    private TextView countryHintTv;
    private EditText phoneNumberEt;
    private EditText passwordEt;
    private EditText activationCodeEt;
    private TextView sendCodeView;
    private Button deleteNumberButton;
    private Button deletePasswordButton;
    private Button deleteActivationCodeButton;
    private Button bindButton;
    private View anchorView;
    /**
     * Trimmed lengths of the phone and password fields, updated by their watchers; the click
     * handlers require at least 6 for each.
     */
    private int phoneNumberLength;
    private int passwordLength;
    /**
     * Dialing code of the chosen country, with 0 meaning none chosen; loaded from AppPrefs in
     * onCreate and replaced from the country picker's result.
     */
    private int countryMobileCode = 0;
    /**
     * Seconds left before a resend is allowed; sendActivationCode overwrites this start value with
     * 60 each time it schedules a countdown.
     */
    private int countdown = 30;
    /**
     * One timer serves the whole life of the activity; onDestroy cancels it.
     */
    private Timer timer = new Timer();
    /**
     * True while a countdown runs; the phone watcher keeps the send button disabled while it is
     * set.
     */
    private boolean countingDown = false;

    /**
     * Final step: posts uid, token, the number and the password hash to the bind endpoint. Rescode
     * 200 stores the number through AppPreferences, returns RESULT_OK and closes the activity; 404
     * reports the number as already bound; any other code shows a generic error. A reply that
     * fails to parse, or has no rescode, is only logged, so the dialog closes with no message.
     */
    private void registerLogoutReceiver() {
        LoadingDialog2.show(this, ResourceManager.getInstance().getString(R.string.verifying_phone_number),
                true);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("bind_mobile", mobile);
        params.put("bind_passwd", passwordHash);
        ApiClient.request(ApiConfig.bindMobileUrl, "bind_phone", HttpMethod.POST,
                params, new Callback() {

                    @Override
                    public void onResult(int statusCode, String response, int id, Object tag) {
                        // Dismissed before anything else so the dialog closes on every outcome,
                        // network failures included.
                        LoadingDialog2.dismiss();
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            try {
                                JSONObject json = new JSONObject(new String(response));
                                if (json.has("rescode")) {
                                    int rescode = json.getInt("rescode");
                                    switch (rescode) {
                                        case 200:
                                            AppPreferences.getInstance().setBindMobile(mobile);
                                            ToastUtils.showText(BindPhoneActivity.this,
                                                    ResourceManager.getInstance().getString(R.string.bind_success));
                                            setResult(RESULT_OK);
                                            finish();
                                            break;
                                        case 404:
                                            ToastUtils.showText(BindPhoneActivity.this,
                                                    ResourceManager.getInstance().getString(R.string.this_phone_had_binded));
                                            break;
                                        default:
                                            ToastUtils.showText(BindPhoneActivity.this,
                                                    ResourceManager.getInstance().getString(R.string.error));
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.showText(BindPhoneActivity.this,
                                    ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                        }
                    }
                }, 0, null);
    }


    /**
     * Second step of binding: sends the stored number and the trimmed code typed by the user to
     * the code-check endpoint with GET. Only rescode 200 moves on to registerLogoutReceiver, which
     * opens its own loading dialog; any other rescode shows a wrong-code message.
     */
    private void isActivityAlive() {
        String code = activationCodeEt.getText().toString().trim();
        LoadingDialog2.show(this, ResourceManager.getInstance().getString(R.string.verifying),
                true);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", mobile);
        params.put("code", code);
        ApiClient.request(ApiConfig.checkMsgCodeUrl, "check_msg_code", HttpMethod.GET,
                params, new Callback() {

                    @Override
                    public void onResult(int statusCode, String response, int id, Object tag) {
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            LoadingDialog2.dismiss();
                            try {
                                JSONObject json = new JSONObject(response);
                                if (json.has("rescode")) {
                                    int rescode = json.getInt("rescode");
                                    if (rescode == 200) {
                                        registerLogoutReceiver();
                                    } else {
                                        ToastUtils.showText(BindPhoneActivity.this,
                                                ResourceManager.getInstance().getString(R.string.verify_code_error));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            LoadingDialog2.dismiss();
                            ToastUtils.showText(BindPhoneActivity.this,
                                    ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                        }
                    }
                }, 0, null);
    }


    /**
     * Looks up every view this screen uses, fills hints and labels with strings from
     * ResourceManager, and shows the saved country if there is one. It must run after
     * countryMobileCode is loaded, since it reads it, and before setListeners, which attaches
     * listeners to the fields set here.
     */
    private void unregisterLogoutReceiver() {
        ((TextView) findViewById(R.id.tv_country_and_zone))
                .setText(ResourceManager.getInstance().getString(R.string.country_and_zone));
        countryAndZoneLayout = (RelativeLayout) findViewById(R.id.country_and_zone_rlayout);
        countryCodeTv = (TextView) findViewById(R.id.country_code_tv);
        countryNameTv = (TextView) findViewById(R.id.country_name_tv);
        countryHintTv = (TextView) findViewById(R.id.country_hint_tv);
        countryHintTv.setText(ResourceManager.getInstance().getString(R.string.please_select_country_zone));
        phoneNumberEt = (EditText) findViewById(R.id.activity_bind_phone_phone_number);
        phoneNumberEt.setHint(ResourceManager.getInstance().getString(R.string.please_input_number));
        passwordEt = (EditText) findViewById(R.id.activity_bind_phone_password);
        passwordEt.setHint(ResourceManager.getInstance().getString(R.string.setting_password));
        activationCodeEt = (EditText) findViewById(R.id.activity_bind_phone_activation_code_et);
        activationCodeEt.setHint(ResourceManager.getInstance().getString(R.string.please_input_verify_code));
        deleteNumberButton = (Button) findViewById(R.id.activity_bind_phone_btn_delete_number);
        deletePasswordButton = (Button) findViewById(R.id.activity_bind_phone_btn_delete_password);
        deleteActivationCodeButton = (Button) findViewById(R.id.activity_bind_phone_btn_delete_activation_code);
        sendCodeView = (TextView) findViewById(R.id.activity_bind_phone_send_atcode_btn);
        sendCodeView.setText(ResourceManager.getInstance().getString(R.string.send_verify_code));
        bindButton = (Button) findViewById(R.id.activity_bind_phone_btn_login);
        bindButton.setText(R.string.bind);
        anchorView = findViewById(R.id.activity_bind_phone_anchor_view);
        // With a saved code such as 44, the hint is hidden and the code and country name labels
        // are filled; a name lookup that returns an empty string leaves the name label unchanged.
        if (countryMobileCode != 0) {
            countryHintTv.setVisibility(View.GONE);
            countryCodeTv.setText(String.format(Locale.US,
                    ResourceManager.getInstance().getString(R.string.country_code_s), countryMobileCode));
            String countryName = CountryManager.getInstance().getCountryName(countryMobileCode);
            if (!TextUtils.isEmpty(countryName)) {
                countryNameTv.setText(countryName);
            }
        } else {
            countryHintTv.setVisibility(View.VISIBLE);
        }
        setFocusedEditText(phoneNumberEt);
    }


    /**
     * Restores the orange, slightly larger, clickable look that disableResendButton takes away.
     */
    private void enableResendButton() {
        sendCodeView.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange));
        sendCodeView.setTextSize(15.33f);
        sendCodeView.setClickable(true);
    }


    /**
     * Requests an SMS code for the number now in the field and starts a 60-second countdown at
     * once, without waiting for the reply. If the reply is not HTTP 200 carrying rescode 200, the
     * countdown is cancelled and the send button is re-enabled so the user can try again.
     */
    private void sendActivationCode() {
        LoadingDialog2.show(this, ResourceManager.getInstance().getString(R.string.send_verify_code),
                true);
        String phone = phoneNumberEt.getText().toString().trim();
        // mobile is rebuilt here from the current field contents, replacing the value the click
        // handler set.
        mobile = "+" + countryMobileCode + "-" + phone;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", mobile);
        ApiClient.requestAsync(ApiConfig.sendMsgCodeUrl, "send_msg_code", HttpMethod.GET,
                params, new Callback() {

                    @Override
                    public void onResult(int statusCode, String response, int id, Object tag) {
                        boolean result = false;
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            LoadingDialog2.dismiss();
                            try {
                                JSONObject json = new JSONObject(response);
                                if (json.has("rescode")) {
                                    int rescode = json.getInt("rescode");
                                    // A 200 reply without rescode 200, including a missing rescode
                                    // or JSON that fails to parse, counts as a failed send.
                                    if (rescode == 200) {
                                        result = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (result) {
                                ToastUtils.showText(BindPhoneActivity.this,
                                        ResourceManager.getInstance().getString(R.string.send_success));
                            } else {
                                ToastUtils.showText(BindPhoneActivity.this,
                                        ResourceManager.getInstance().getString(R.string.send_fail_please_resend));
                                countdownTask.cancel();
                                countingDown = false;
                                enableResendButton();
                            }
                        } else {
                            LoadingDialog2.dismiss();
                            ToastUtils.showText(BindPhoneActivity.this,
                                    ResourceManager.getInstance().getString(R.string.send_fail_please_resend));
                            countdownTask.cancel();
                            countingDown = false;
                            enableResendButton();
                        }
                    }
                }, 0, null, null, 60000, false);
        // These steps run right after the request is handed to ApiClient, so the button is
        // disabled and countdownTask is assigned before the reply is handled.
        disableResendButton();
        countdown = 60;
        countdownTask = new CountdownTask();
        // Delay 0 and period 1000 ms: the first tick runs at once, so the label switches to the
        // countdown immediately.
        timer.schedule(countdownTask, 0, 1000);
    }


    /**
     * Wires up the country picker, the bind and send buttons, the three text watchers with their
     * focus listeners, and the small buttons beside the fields. Each watcher recomputes its own
     * field's length and then re-evaluates the bind button from all three lengths.
     */
    private void setListeners() {
        countryAndZoneLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindPhoneActivity.this, CountryCodeAct.class);
                // Request code 2 is the value onActivityResult checks for.
                startActivityForResult(intent, 2);
            }
        });
        bindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code label is taken to mean that no country has been chosen, and it
                // blocks binding.
                String code = countryCodeTv.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {

                    ToastUtils.showText(HSingApplication.getInstance(),
                            ResourceManager.getInstance().getString(R.string.please_select_country_zone));
                    return;
                }
                // The button is enabled by any non-empty input, so these checks add the real
                // minimums: a 5-character number such as "12345" stops here with a format message,
                // and a password needs at least 6 trimmed characters.
                if (phoneNumberLength < 6) {
                    ToastUtils.showText(BindPhoneActivity.this,
                            ResourceManager.getInstance().getString(R.string.phone_number_format_wrong));
                    return;
                }
                if (passwordLength < 6) {
                    ToastUtils.showText(BindPhoneActivity.this,
                            ResourceManager.getInstance().getString(R.string.password_at_least_6));
                    return;
                }
                String phone = phoneNumberEt.getText().toString().trim();
                String password = passwordEt.getText().toString().trim();
                mobile = "+" + countryMobileCode + "-" + phone;
                String urlEncoded = "";
                try {
                    urlEncoded = URLEncoder.encode(password, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The password is URL-encoded as UTF-8 before hashing; if encoding throws, the
                // empty string is hashed instead.
                passwordHash = CryptoUtils.hash(urlEncoded, "SHA-1");
                // false means that, if the number is free, the code check and bind follow instead
                // of a new SMS code being sent.
                checkPhoneRegistered(false);
            }
        });
        phoneNumberEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneNumberLength = s.toString().trim().length();
                if (phoneNumberLength > 0 && passwordLength > 0 && activationCodeLength > 0) {
                    bindButton.setEnabled(true);
                } else {
                    bindButton.setEnabled(false);
                }
                if (phoneNumberLength > 0) {
                    if (phoneFocused) {
                        deleteNumberButton.setVisibility(View.VISIBLE);
                    }
                    // While a number is present, the send button is usable only when no countdown
                    // runs; clearing the number disables it either way.
                    sendCodeView.setEnabled(!countingDown);
                } else {
                    deleteNumberButton.setVisibility(View.GONE);
                    sendCodeView.setEnabled(false);
                }
            }
        });
        phoneNumberEt.setOnFocusChangeListener(this);
        passwordEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordLength = s.toString().trim().length();
                if (phoneNumberLength > 0 && passwordLength > 0 && activationCodeLength > 0) {
                    bindButton.setEnabled(true);
                } else {
                    bindButton.setEnabled(false);
                }
                if (passwordLength > 0) {
                    if (passwordFocused) {
                        deletePasswordButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    deletePasswordButton.setVisibility(View.GONE);
                }
            }
        });
        passwordEt.setOnFocusChangeListener(this);
        activationCodeEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activationCodeLength = s.toString().trim().length();
                if (phoneNumberLength > 0 && passwordLength > 0 && activationCodeLength > 0) {
                    bindButton.setEnabled(true);
                } else {
                    bindButton.setEnabled(false);
                }
                if (activationCodeLength > 0) {
                    if (activationCodeFocused) {
                        deleteActivationCodeButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    deleteActivationCodeButton.setVisibility(View.GONE);
                }
            }
        });
        activationCodeEt.setOnFocusChangeListener(this);
        // Clears the number and moves focus to the phone field; the other fields lose focus first
        // so only one field ends up focused.
        deleteNumberButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumberEt.setText("");
                if (passwordEt.isFocused()) {
                    passwordEt.clearFocus();
                }
                if (activationCodeEt.isFocused()) {
                    activationCodeEt.clearFocus();
                }
                phoneNumberEt.requestFocus();
            }
        });
        // Toggles password visibility and keeps the typed text: the activated state means plain
        // text is shown, and each press switches the input type between masked and visible.
        deletePasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordVisible) {
                    deletePasswordButton.setActivated(false);
                    passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisible = false;
                } else {
                    deletePasswordButton.setActivated(true);
                    passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisible = true;
                }
                if (phoneNumberEt.isFocused()) {
                    phoneNumberEt.clearFocus();
                }
                if (activationCodeEt.isFocused()) {
                    activationCodeEt.clearFocus();
                }
                passwordEt.requestFocus();
                // Places the cursor after the last character once the input type has changed and
                // focus has returned.
                int pos = passwordEt.getText().toString().length();
                passwordEt.setSelection(pos);
            }
        });
        deleteActivationCodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activationCodeEt.setText("");
                if (phoneNumberEt.isFocused()) {
                    phoneNumberEt.clearFocus();
                }
                if (passwordEt.isFocused()) {
                    passwordEt.clearFocus();
                }
                activationCodeEt.requestFocus();
            }
        });
        // Checks the number length and the country the way the bind button does; then, if a
        // network is available, shows a dialog and calls checkPhoneRegistered(true) so a code is
        // sent when the number is free. That call's callback dismisses the dialog.
        sendCodeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneNumberLength < 6) {
                    ToastUtils.showText(BindPhoneActivity.this,
                            ResourceManager.getInstance().getString(R.string.phone_number_format_wrong));
                    return;
                }
                String code = countryCodeTv.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showText(HSingApplication.getInstance(),
                            ResourceManager.getInstance().getString(R.string.please_select_country_zone));
                    return;
                }
                String phone = phoneNumberEt.getText().toString().trim();
                mobile = "+" + countryMobileCode + "-" + phone;
                if (NetworkMonitor.isNetworkConnected()) {
                    LoadingDialog2.show(BindPhoneActivity.this, ResourceManager
                                    .getInstance().getString(R.string.check_phone_number),
                            true);
                    checkPhoneRegistered(true);
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(),
                            ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                }
            }
        });
    }

    /**
     * Grey, slightly smaller and not clickable; applied when a send starts and again on every
     * countdown tick.
     */
    private void disableResendButton() {
        sendCodeView.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.gray));
        sendCodeView.setTextSize(14.67f);
        sendCodeView.setClickable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the country picker (request code 2) with result code 2 are handled;
        // any other result leaves the country as it was.
        if (requestCode == 2 && resultCode == 2) {
            Country country = (Country) data.getSerializableExtra("country");
            if (country != null) {
                // A country whose code is 0 changes only the name label, leaving countryMobileCode
                // and the saved preference as they were.
                if (country.mobileCode != 0) {
                    countryHintTv.setVisibility(View.GONE);
                    countryMobileCode = country.mobileCode;
                    AppPrefs.getInstance().setCountryCode(country.mobileCode);
                    countryCodeTv.setText(String.format(Locale.US,
                            ResourceManager.getInstance().getString(R.string.country_code_s), country.mobileCode));
                }
                if (!TextUtils.isEmpty(country.name)) {
                    countryNameTv.setText(country.name);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.bind_phone, backListener);
        // Order matters: the saved code must be read before the views are set up, and the views
        // must exist before the listeners that use them are attached.
        countryMobileCode = AppPrefs.getInstance().getCountryCode();
        unregisterLogoutReceiver();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // Cancelling both the task and the timer stops further ticks, so no posted updates reach
        // the views after the activity is gone.
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Records which field has focus and shows that field's delete button only when it has focus
     * and holds text; losing focus always hides the button.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.activity_bind_phone_phone_number:
                phoneFocused = hasFocus;
                if (hasFocus && phoneNumberEt.getText().toString().length() > 0) {
                    deleteNumberButton.setVisibility(View.VISIBLE);
                } else {
                    deleteNumberButton.setVisibility(View.GONE);
                }
                break;

            case R.id.activity_bind_phone_password:
                passwordFocused = hasFocus;
                if (hasFocus && passwordEt.getText().toString().length() > 0) {
                    deletePasswordButton.setVisibility(View.VISIBLE);
                } else {
                    deletePasswordButton.setVisibility(View.GONE);
                }
                break;

            case R.id.activity_bind_phone_activation_code_et:
                activationCodeFocused = hasFocus;
                if (hasFocus && activationCodeEt.getText().toString().length() > 0) {
                    deleteActivationCodeButton.setVisibility(View.VISIBLE);
                } else {
                    deleteActivationCodeButton.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Activity.onTouchEvent receives touches that no view consumed, so a tap on empty space hides
     * the soft keyboard of the focused field.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            manager.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    /**
     * First step of both flows: posts the number to the check endpoint. When the number is free
     * (rescode 401), the flag picks the next step: true sends an SMS code, false verifies the
     * typed code and then binds. Unlike the other callbacks, a parse failure here shows the
     * generic error toast.
     */
    private void checkPhoneRegistered(final boolean sendActiviationCodeOnly) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", mobile);
        ApiClient.request(ApiConfig.checkMobileUrl, "check_phone_number", HttpMethod.POST, params,
                new Callback() {

                    @Override
                    public void onResult(int statuCode, String response, int id, Object tag) {
                        // Closes the dialog opened by the send click; the bind path opens none
                        // before this call.
                        LoadingDialog2.dismiss();
                        if (statuCode == HttpURLConnection.HTTP_OK) {
                            try {
                                JSONObject json = new JSONObject(new String(response));
                                if (json.has("rescode")) {
                                    int rescode = json.getInt("rescode");
                                    // 200: number is already registered, 401: number is free to bind
                                    switch (rescode) {
                                        case 200:
                                            TipPopup.show(BindPhoneActivity.this, anchorView,
                                                    ResourceManager.getInstance().getString(R.string.this_phone_had_registered));
                                            break;

                                        case 401:
                                            if (sendActiviationCodeOnly) {
                                                sendActivationCode();
                                            } else {
                                                isActivityAlive();
                                            }
                                            break;
                                        default:
                                            ToastUtils.showText(BindPhoneActivity.this,
                                                    ResourceManager.getInstance().getString(R.string.error));
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.showText(BindPhoneActivity.this,
                                        ResourceManager.getInstance().getString(R.string.error));
                            }
                        } else {
                            ToastUtils.showText(BindPhoneActivity.this,
                                    ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                        }
                    }
                }, 0, null);
    }

    /**
     * Runs on the timer thread once per second; every view change is posted to the UI thread with
     * runOnUiThread.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            countingDown = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The post-decrement compares before decrementing: starting from 60, the ticks
                    // show 59 down to 0, and the 61st tick finds 0, ends the countdown and
                    // restores the send label, about 60 seconds after sending.
                    if (countdown-- > 0) {
                        sendCodeView.setText(String.format(Locale.US,
                                ResourceManager.getInstance().getString(R.string.resend_verify_code_d), countdown));
                        disableResendButton();
                    } else {
                        // Cancelling stops further ticks, and clearing countingDown lets the phone
                        // watcher enable the send button again.
                        countdownTask.cancel();
                        countingDown = false;
                        sendCodeView.setText(ResourceManager.getInstance().getString(R.string.send_verify_code));
                        enableResendButton();
                    }
                }
            });
        }
    }
}
