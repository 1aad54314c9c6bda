/*
 * The screen is configured entirely by the EditParam: it sets the title, hint, starting text, line
 * mode, byte limits, save callback and the event id to wait for. A byte count under the field
 * shows how much of the limit is used as the text changes. When a param filters spaces, they are
 * removed while typing and the text is trimmed on save. The event is only registered when mEventId
 * is not 0; with mEventId 0 the screen closes as soon as the text has been handed to the callback.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.EditParam;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.io.Serializable;
import java.util.Locale;

/**
 * Edits one text (nick, sign, room name, intro, bulletin, work description) as described by the
 * EditParam in extra edit_param. Save checks the byte length (ASCII 1 byte, other characters 2),
 * hands the text to the param's SaveCallback and waits for the param's event: a successful result
 * closes the screen, a failed one keeps the text for another try.
 */
public class EditActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber {

    /**
     * Travels inside EditParam through the intent, so implementations are static classes.
     */
    public static abstract class SaveCallback implements Serializable {
        private static final long serialVersionUID = 1L;

        public abstract void onSave(String content);
    }

    private EditParam param;
    private EditText contentEdit;
    private TextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        param = (EditParam) getIntent().getSerializableExtra("edit_param");
        // Without a param there is nothing to edit, so the screen closes before anything else is
        // set up; onDestroy still runs its unregister and dismiss.
        if (param == null) {
            finish();
            return;
        }
        ToolbarHelper.setTitleWithBackButton(getToolbar(), this, param.mTitle, backListener);

        contentEdit = (EditText) findViewById(R.id.edit_content_et);
        countText = (TextView) findViewById(R.id.edit_count_tv);
        TextView saveButton = (TextView) findViewById(R.id.edit_save_btn);
        saveButton.setText(ResourceManager.getInstance().getString(R.string.save));
        saveButton.setOnClickListener(this);

        // Texts that filter spaces are single words such as a nick: no line breaks either.
        if (param.mFilterSpace) {
            contentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            contentEdit.setSingleLine(true);
        } else if (param.mMinLines > 0) {
            contentEdit.setMinLines(param.mMinLines);
        }
        contentEdit.setHint(param.mHint);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Replacing the contents of the Editable fires this watcher again. That second
                // pass finds no spaces and updates the count, so this pass can return early.
                if (param.mFilterSpace && s.toString().contains(" ")) {
                    String filtered = s.toString().replace(" ", "");
                    s.replace(0, s.length(), filtered);
                    return;
                }
                updateCount();
            }
        });
        // The text is set after the watcher is added, so a starting text that contains spaces is
        // also filtered when spaces are filtered.
        if (param.mContent != null) {
            contentEdit.setText(param.mContent);
            contentEdit.setSelection(contentEdit.length());
        }
        // Also covers a null mContent, so the counter starts as 0/max.
        updateCount();
        if (param.mEventId != 0) {
            EventBus.getInstance().register(this, new int[]{param.mEventId});
        }
    }

    /**
     * Counts a char below 128 as 1 and any other char as 2: "ab" plus one Chinese character gives
     * 1 + 1 + 2 = 4. A character made of a surrogate pair counts as 4.
     */
    private static int byteLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += text.charAt(i) < 128 ? 1 : 2;
        }
        return length;
    }

    private void updateCount() {
        // Shown as used/max, for example "4/20".
        countText.setText(String.format(Locale.US, "%d/%d", byteLength(contentEdit.getText().toString()), (int) param.mMaxByteLength));
    }

    @Override
    public void onClick(View v) {
        String content = contentEdit.getText().toString();
        if (param.mFilterSpace) {
            // The limits are checked against the trimmed text, so surrounding spaces do not count
            // toward them.
            content = content.trim();
        }
        int length = byteLength(content);
        // With a minimum of 1, an empty text is rejected here; with a minimum of 0, it may be
        // saved.
        if (length < param.mMinByteLength) {
            ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.act_edit_under_limit));
            return;
        }
        if (length > param.mMaxByteLength) {
            ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.act_edit_over_limit));
            return;
        }
        // Without a callback nothing is saved, but a non-zero mEventId still shows the dialog and
        // waits for the event.
        if (param.mOnSaveListener != null) {
            param.mOnSaveListener.onSave(content);
        }
        // Without an event to wait for, the save is done once handed on.
        if (param.mEventId == 0) {
            finish();
            return;
        }
        // The dialog stays up until the param's event arrives or the screen is destroyed.
        LoadingDialog2.show(this, R.string.loading);
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // Only the param's own event counts; mEventId is the code this screen registered for in
        // onCreate.
        if (event.code != param.mEventId || isFinishing()) {
            return;
        }
        LoadingDialog2.dismiss();
        if (event.success) {
            finish();
        } else {
            // On failure the screen stays open with the text unchanged, so saving again retries.
            ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.modify_fail_retry));
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        LoadingDialog2.dismiss();
        super.onDestroy();
    }
}
