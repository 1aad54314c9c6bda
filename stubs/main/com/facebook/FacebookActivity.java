/*
 * Stand-in for the Facebook SDK's login screen. It asks no server: "Continue" ends the login with a
 * token generated on the device (a digest of the device id, the package and a random nonce),
 * "Cancel" or back ends it cancelled. The result goes back to LoginManager through
 * onActivityResult. Needs a manifest entry.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class FacebookActivity extends Activity {

    public static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";
    public static final String EXTRA_AUDIENCE = "com.facebook.login.audience";
    public static final String EXTRA_BEHAVIOR = "com.facebook.login.behavior";
    public static final String EXTRA_TOKEN = "com.facebook.login.token";
    public static final String EXTRA_ERROR = "com.facebook.login.error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(this);
        message.setText("Log in with Facebook");
        message.setGravity(Gravity.CENTER);
        layout.addView(message);

        Button continueButton = new Button(this);
        continueButton.setText("Continue");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithToken();
            }
        });
        layout.addView(continueButton);

        Button cancelButton = new Button(this);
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

    private void finishWithToken() {
        Intent data = new Intent();
        try {
            data.putExtra(EXTRA_TOKEN, generateToken());
            ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            data.putStringArrayListExtra(EXTRA_PERMISSIONS,
                    permissions == null ? new ArrayList<String>() : permissions);
            setResult(RESULT_OK, data);
        } catch (NoSuchAlgorithmException e) {
            data.putExtra(EXTRA_ERROR, "Cannot generate an access token: " + e.getMessage());
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }

    private String generateToken() throws NoSuchAlgorithmException {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8));
        digest.update(getPackageName().getBytes(StandardCharsets.UTF_8));
        digest.update(nonce);
        StringBuilder token = new StringBuilder();
        for (byte b : digest.digest()) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }
}
