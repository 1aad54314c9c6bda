/*
 * Lets the logged-in user edit their avatar sign in one text field and save it through AvatarApi.
 * onCreate subscribes to event 6703 on the EventBus before building the views, and onDestroy
 * unregisters it. lengthFilter caps the text by weight: each ASCII char counts 1 and any other
 * char counts 2. Tapping save shows a loading dialog and sends the trimmed text. onEvent then
 * hides the dialog and, on success with a true payload, copies the field text into the cached user
 * info and closes the screen; otherwise it shows an error toast.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

public class AvatarSignEditActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber {
    private ImageView backButton;
    private ImageView saveButton;
    private EditText contentEdit;
    /**
     * Weighted limit read by lengthFilter. registerLogoutReceiver raises it to 50 for the special
     * channel, and that happens before the filter is installed, so the filter sees the raised
     * value from the first edit.
     */
    private int maxLength = 40;

    // ASCII characters count as 1, all others as 2
    InputFilter lengthFilter = new InputFilter() {

        // Weighs the text that stays in the field (outside dstart..dend) first, then lets in only as many new chars as keep
        // the total at or below maxLength. With maxLength 40 and 38 ASCII chars present, "ab"
        // passes whole, "abc" is cut to "ab", and one non-ASCII char (weight 2) is let through
        // only while the total stays within 40.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int cLength = 0;
            int i = 0;
            for (i = 0; cLength <= maxLength && i < dest.length(); ++i) {
                // Skipping dstart..dend leaves out the chars this edit replaces, so selecting text
                // and typing over it does not count that text twice.
                if (i >= dstart && i < dend) continue;
                char tmp = dest.charAt(i);
                if (tmp < 128) {
                    cLength += 1;
                }
                else {
                    cLength += 2;
                }
            }
            if (cLength > maxLength) {
                //禁止输入剩余的字符
                return dest.subSequence(0, i-1);
            }
            // cLength is not reset, so source chars are added on top of the weight of the kept
            // text. The loop stops at the first char that pushes the total past maxLength.
            for (i = 0; cLength <= maxLength && i < source.length(); ++i) {
                char tmp = source.charAt(i);
                if (tmp < 128) {
                    cLength += 1;
                }
                else {
                    cLength += 2;
                }
            }
            // i has moved one past the char that overflowed, so i-1 drops that char and everything
            // after it. With maxLength 40, 39 present and source "é" (weight 2): i becomes 1,
            // cLength 41, and the result is empty.
            if (cLength > maxLength) {
                return source.subSequence(0, i-1);
            }
            // Reached only when every source char fits, so the whole range is kept.
            return source.subSequence(0, i);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_sign_edit);
        // Only 6703 is subscribed, and onEvent treats any message delivered to it as the reply to
        // the save request.
        EventBus.getInstance().register(this, new int[]{6703});
        registerLogoutReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    private void registerLogoutReceiver() {
        if (ApiConfig.isSpecialChannel()) {
            maxLength = 50;
        }
        backButton = (ImageView)findViewById(R.id.avatar_sign_edit_back);
        backButton.setOnClickListener(backListener);
        saveButton = (ImageView)findViewById(R.id.avatar_sign_edit_save);
        saveButton.setOnClickListener(this);
        contentEdit = (EditText) findViewById(R.id.avatar_sign_edit_content);
        // Installed before setText, so the sign passed in through the intent also goes through
        // lengthFilter and is cut if it weighs too much.
        contentEdit.setFilters(new InputFilter[]{lengthFilter});
        contentEdit.setHint(ResourceManager.getInstance().getString(R.string.avatar_sign_edit));
        String sign = getIntent().getStringExtra("extra_sign");
        contentEdit.setText(sign);
        // Puts the cursor at the end of the preloaded text; the length read here is taken after
        // any cut made by the filter.
        contentEdit.setSelection(contentEdit.getText().length());
        setFocusedEditText(contentEdit);
    }



    @Override
    public void onClick(View view) {
        String sign = contentEdit.getText().toString();
        LoadingDialog2.showLoading(this);
        AvatarApi.getInstance().setSign(sign.trim());
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        LoadingDialog2.hideLoading();
        // A null message, a failed flag or a false payload all lead to the error toast. data is
        // cast to Boolean, so a successful message must carry one.
        if (message != null && message.success && (Boolean) message.data) {
            AvatarUserInfo userInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());
            // Copies the field text as it is now into the cached info of the logged-in user, so
            // the new sign is present locally without fetching it again.
            userInfo.setSign(contentEdit.getText().toString());
            finish();
        }
        else {
            ToastUtils.showTextRes(this, R.string.deal_error);
        }
    }
}
