/*
 * Stand-in for the Facebook SDK's login screen. It asks no server: the user types the name to log
 * in as (or picks the account on the device), and "Continue" ends the login with that person's
 * token (com.facebook.internal.LocalIdentity: derived from the name, so the Graph stand-in and the
 * app's backend can tell whose it is); "Cancel" or back ends it cancelled. The result goes back to
 * LoginManager through onActivityResult. Views carry the ids com_facebook_login_name, _continue,
 * _device_account and _cancel where the app's resources define them. Needs a manifest entry.
 * Started with EXTRA_SHARE it is the share screen of the share dialog instead: "Post"
 * (com_facebook_share_post) ends it posted, "Cancel" (com_facebook_share_cancel) or back
 * ends it cancelled.
 */
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.internal.LocalIdentity;

public class FacebookActivity extends Activity {

    public static final String EXTRA_TOKEN = "com.facebook.login.token";
    public static final String EXTRA_SHARE = "com.facebook.share";

    private EditText nameInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        if (getIntent().getBooleanExtra(EXTRA_SHARE, false)) {
            showShare(layout);
            return;
        }

        TextView message = new TextView(this);
        message.setText("Log in with Facebook");
        message.setGravity(Gravity.CENTER);
        layout.addView(message);

        nameInput = new EditText(this);
        nameInput.setHint("Your name");
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        setIdNamed(nameInput, "com_facebook_login_name");
        layout.addView(nameInput);

        errorText = new TextView(this);
        errorText.setVisibility(View.GONE);
        layout.addView(errorText);

        Button continueButton = new Button(this);
        continueButton.setText("Continue");
        setIdNamed(continueButton, "com_facebook_login_continue");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAs(nameInput.getText().toString().trim());
            }
        });
        layout.addView(continueButton);

        final Account[] accounts = AccountManager.get(this).getAccounts();
        if (accounts.length > 0) {
            Button accountButton = new Button(this);
            accountButton.setText("Continue as " + accounts[0].name);
            setIdNamed(accountButton, "com_facebook_login_device_account");
            accountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishAs(accounts[0].name.trim());
                }
            });
            layout.addView(accountButton);
        }

        addCancelButton(layout, "com_facebook_login_cancel");

        setContentView(layout);
    }

    private void showShare(LinearLayout layout) {
        TextView message = new TextView(this);
        message.setText("Share on Facebook");
        message.setGravity(Gravity.CENTER);
        layout.addView(message);
        Button postButton = new Button(this);
        postButton.setText("Post");
        setIdNamed(postButton, "com_facebook_share_post");
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(postButton);
        addCancelButton(layout, "com_facebook_share_cancel");
        setContentView(layout);
    }

    /** A Cancel button that closes the screen with no result. */
    private void addCancelButton(LinearLayout layout, String idName) {
        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        setIdNamed(cancelButton, idName);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(cancelButton);
    }

    /** Gives the view the id the merged resources name, when they define it. */
    private void setIdNamed(View view, String name) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        if (id != 0) {
            view.setId(id);
        }
    }

    private void finishAs(String name) {
        if (name.isEmpty()) {
            errorText.setText("Enter your name");
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_TOKEN, LocalIdentity.issue(name));
        setResult(RESULT_OK, data);
        finish();
    }
}
