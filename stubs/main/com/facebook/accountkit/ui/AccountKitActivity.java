/*
 * Stand-in for the Facebook Account Kit SDK's phone login screen. It asks no server and sends no
 * SMS: the user types a country calling code and a phone number, and "Continue" ends the login with
 * that number and a token generated on the device; "Cancel" or back ends it cancelled. The result
 * goes back in the extra "account_kit_log_in_result". Views carry the tags country_code,
 * phone_number, continue and cancel, and the ids com_accountkit_country_code, _phone_number,
 * _next_button and _cancel_button where the app's resources define them. Needs a manifest entry.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Builds its form in code and starts with a cancelled result, so leaving by back still returns
 * one. On Continue it derives the account id and a token on the device and records the account
 * with AccountKit, whereas the real SDK screen gets these from the server after SMS verification.
 */
public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    public enum TitleType {
        APP_NAME
    }

    private EditText countryCodeInput;
    private EditText phoneInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, resultIntent(new AccountKitLoginResult(null, null, true)));

        AccountKitConfiguration configuration = (AccountKitConfiguration) getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        if (configuration != null && configuration.getTitleType() == TitleType.APP_NAME) {
            setTitle(getApplicationInfo().loadLabel(getPackageManager()));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Enter your phone number");
        layout.addView(title);

        countryCodeInput = new EditText(this);
        countryCodeInput.setTag("country_code");
        setIdNamed(countryCodeInput, "com_accountkit_country_code");
        countryCodeInput.setHint("Country calling code");
        countryCodeInput.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(countryCodeInput);

        phoneInput = new EditText(this);
        phoneInput.setTag("phone_number");
        setIdNamed(phoneInput, "com_accountkit_phone_number");
        phoneInput.setHint("Phone number");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phoneInput);

        errorText = new TextView(this);
        errorText.setVisibility(View.GONE);
        layout.addView(errorText);

        Button continueButton = new Button(this);
        continueButton.setTag("continue");
        setIdNamed(continueButton, "com_accountkit_next_button");
        continueButton.setText("Continue");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        layout.addView(continueButton);

        Button cancelButton = new Button(this);
        cancelButton.setTag("cancel");
        setIdNamed(cancelButton, "com_accountkit_cancel_button");
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(cancelButton);

        setContentView(layout);
    }

    /** Gives the view the id the merged resources name, when they define it. */
    private void setIdNamed(View view, String name) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        if (id != 0) {
            view.setId(id);
        }
    }

    private void submit() {
        // Non-digits are stripped and any non-empty pair passes, so "+44" and "(020) 7946 0000"
        // become "44" and "02079460000"; the real screen goes on to an SMS code instead.
        String countryCode = countryCodeInput.getText().toString().replaceAll("\\D", "");
        String phone = phoneInput.getText().toString().replaceAll("\\D", "");
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone)) {
            errorText.setText(AccountKitError.Type.INVALID_PHONE_NUMBER.getMessage());
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        AccountKitLoginResult result;
        try {
            // The id is the first 16 hex digits of SHA-256 of "code:number", so one number gets
            // the same id on every device, while the random nonce makes each token new.
            String accountId = digest(countryCode + ":" + phone).substring(0, 16);
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String token = digest(deviceId + ":" + accountId + ":" + toHex(nonce));
            AccountKit.setCurrentAccount(new Account(new PhoneNumber(countryCode, phone)));
            result = new AccountKitLoginResult(new AccessToken(accountId, token), null, false);
            setResult(RESULT_OK, resultIntent(result));
        } catch (NoSuchAlgorithmException e) {
            result = new AccountKitLoginResult(null, new AccountKitError(AccountKitError.Type.INTERNAL_ERROR), false);
            setResult(RESULT_CANCELED, resultIntent(result));
        }
        finish();
    }

    private static Intent resultIntent(AccountKitLoginResult result) {
        Intent data = new Intent();
        data.putExtra("account_kit_log_in_result", result);
        return data;
    }

    private static String digest(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
