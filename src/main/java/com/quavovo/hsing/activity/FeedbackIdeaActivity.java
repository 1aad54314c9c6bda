/*
 * Lets the user pick one of five feedback categories, type a message and send it through
 * FeedbackApi.submit from the toolbar's Send item. onCreate builds the views first, then gathers
 * the radio buttons into a list. selectRadioButton uses that list to keep a single button checked
 * and to record the chosen FeedbackType. A text watcher keeps ideaLength and the "n/280" label
 * current. The send path rejects the message when there is no network, no category, empty text or
 * a length over 280, and the static callback reports the server's answer and closes the screen on
 * success.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FeedbackApi;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.TipPopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for the five radio buttons, the song-feedback link and the
 * help-center link; initView registers it on each of them.
 */
public class FeedbackIdeaActivity extends BasicActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Each radio case both checks its button and sets feedbackType, so the two stay in step;
        // the send path needs feedbackTypeSelected to be true and feedbackType to be non-null.
        switch (v.getId()) {
            case R.id.feedback_music:
                // Opens the song feedback screen on top of this one; this activity is not finished
                // here.
                ActivityNavigator.startActivitySafely(this, new Intent(this, FeedbackMusicActivity.class));
                break;
            case R.id.product_suggest_rb:
                selectRadioButton(productSuggestRb);
                feedbackType = FeedbackApi.FeedbackType.PRODUCT_SUGGEST;
                break;
            case R.id.used_doubt_rb:
                selectRadioButton(usedDoubtRb);
                feedbackType = FeedbackApi.FeedbackType.USED_DOUBT;
                break;
            case R.id.program_bug_rb:
                selectRadioButton(programBugRb);
                feedbackType = FeedbackApi.FeedbackType.PROGRAM_ERROR;
                break;
            case R.id.music_error_rb:
                selectRadioButton(musicErrorRb);
                feedbackType = FeedbackApi.FeedbackType.ACCOMPANY_ERROR;
                break;
            case R.id.pay_error_rb:
                selectRadioButton(payErrorRb);
                feedbackType = FeedbackApi.FeedbackType.PAY_EXCEPTION;
                break;
            case R.id.help_center_tv:
                // The help center is shown in BaseWebViewActivity, which receives
                // ApiConfig.supportUrl under the extra key "base_webview_url".
                Intent helpCenterIntent = new Intent(this, BaseWebViewActivity.class);
                helpCenterIntent.putExtra("base_webview_url", ApiConfig.supportUrl);
                ActivityNavigator.startActivitySafely(this, helpCenterIntent);
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_idea);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.feedback, backListener);
        // initView must run before registerLogoutReceiver: the latter reads the RadioButton fields
        // and addRadioButton skips nulls, so swapping them would leave radioButtons empty and a
        // click would no longer uncheck the other buttons.
        initView();
        registerLogoutReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Send item uses R.id.done_menu_id, which onOptionsItemSelected matches to start the
        // submit checks; it is always shown in the toolbar with its text.
        sendMenuItem = menu.add(Menu.NONE, R.id.done_menu_id, Menu.NONE, ResourceManager.getInstance().getString(R.string.send));
        MenuItemCompat.setShowAsAction(sendMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        sendMenuItem.setEnabled(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks LoadingDialog2 to dismiss the dialog shown during submit, for the case where the
        // activity is destroyed before FeedbackSubmitCallback runs.
        LoadingDialog2.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // After finish, the break still lets the superclass handler run as well.
                finish();
                break;
            case R.id.done_menu_id:
                // Checks run in a fixed order, and each failure shows one toast and stops:
                // network, then category, then non-empty trimmed text, then length.
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    return true;
                }
                String feedbackIdea = feedbackIdeaEditText.getText().toString().trim();
                if (feedbackTypeSelected) {
                    if (!TextUtils.isEmpty(feedbackIdea)) {
                        // isActivityAlive shows the too-long popup and returns true when
                        // ideaLength exceeds 280, so a request goes out only within the limit; for
                        // example, 281 shows the popup and sends nothing, while 280 is sent.
                        if (feedbackType != null  && !isActivityAlive()) {
                            // The dialog is not cancelable; it is closed by the callback's first
                            // step or by onDestroy.
                            LoadingDialog2.show(this, ResourceManager.getInstance()
                                    .getString(R.string.submiting), false);
                            FeedbackApi.submit(feedbackType, feedbackIdea, new FeedbackSubmitCallback(this));
                        }
                    } else {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance()
                                .getString(R.string.feedback_input_feedback_idea));
                    }
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(),
                            ResourceManager.getInstance().getString(R.string.feedback_must_select_feedback_type));
                }
                // Returning true marks the Send item as handled on every branch, including
                // rejected input.
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Anchor for the TipPopup that isActivityAlive shows when the text is too long; it is set in
     * initView.
     */
    private View signAnchorView;
    /**
     * Builds the list that selectRadioButton walks from the five category buttons; it needs the
     * fields that initView fills.
     */
    private void registerLogoutReceiver() {
        radioButtons = new ArrayList<RadioButton>();
        addRadioButton(productSuggestRb);
        addRadioButton(usedDoubtRb);
        addRadioButton(programBugRb);
        addRadioButton(musicErrorRb);
        addRadioButton(payErrorRb);
    }

    private boolean isActivityAlive() {
        // ideaLength comes from the text watcher, so it reflects the last edit; 280 is the same
        // limit shown in the counter label.
        if (ideaLength > 280) {
            TipPopup.show(getBaseContext(), signAnchorView, ResourceManager.getInstance().getString(R.string.share_too_long));
            return true;
        }
        return false;
    }

    private void initView() {
        TextView tvFeedBackTypeTip = (TextView) findViewById(R.id.tv_select_feedback_type);
        tvFeedBackTypeTip.setText(ResourceManager.getInstance().getString(R.string.select_feedback_type));
        signAnchorView = findViewById(R.id.feedback_idea_sign_anchor_view);
        productSuggestRb = (RadioButton) findViewById(R.id.product_suggest_rb);
        productSuggestRb.setText(ResourceManager.getInstance().getString(R.string.feedback_type_product_suggest));
        usedDoubtRb = (RadioButton) findViewById(R.id.used_doubt_rb);
        usedDoubtRb.setText(ResourceManager.getInstance().getString(R.string.feedback_type_used_doubt));
        programBugRb = (RadioButton) findViewById(R.id.program_bug_rb);
        programBugRb.setText(ResourceManager.getInstance().getString(R.string.feedback_type_program_bug));
        musicErrorRb = (RadioButton) findViewById(R.id.music_error_rb);
        musicErrorRb.setText(ResourceManager.getInstance().getString(R.string.feedback_type_music_error));
        payErrorRb = (RadioButton) findViewById(R.id.pay_error_rb);
        payErrorRb.setText(ResourceManager.getInstance().getString(R.string.feedback_type_pay_error));

        feedbackIdeaEditText = (EditText) findViewById(R.id.feedback_idea_et);
        feedbackIdeaEditText.setHint(ResourceManager.getInstance().getString(R.string.hint_feedback_idea));
        feedbackLimitTextView = (TextView) findViewById(R.id.feedback_idea_limit_tv);
        feedbackMusicTextView = (TextView) findViewById(R.id.feedback_music);
        // Wraps the song-feedback label in <u> so that Html.fromHtml renders it underlined,
        // followed by a literal "? ".
        Spanned text = Html.fromHtml("<u>" + ResourceManager.getInstance().getString(R.string.feedback_music) + "</u>? ");
        feedbackMusicTextView.setText(text);

        // Starting label for the empty field; the watcher replaces it on the first change.
        feedbackLimitTextView.setText("0/280");

        feedbackIdeaEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming first means leading and trailing spaces are not counted. The count from
                // StringUtils.getGbkLength is what both the label and the 280 check use. Typing
                // past the limit is not blocked; the label just shows, for example, "300/280".
                String feedbackIdea = s.toString().trim();
                ideaLength = StringUtils.getGbkLength(feedbackIdea);
                feedbackLimitTextView.setText(ideaLength + "/280");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        // 输入框获取焦点
        setFocusedEditText(feedbackIdeaEditText);
        // All these listeners route to onClick, which switches on the view id.
        productSuggestRb.setOnClickListener(this);
        usedDoubtRb.setOnClickListener(this);
        programBugRb.setOnClickListener(this);
        musicErrorRb.setOnClickListener(this);
        payErrorRb.setOnClickListener(this);
        feedbackMusicTextView.setOnClickListener(this);

        helpCenterTextView = (TextView) findViewById(R.id.help_center_tv);
        helpCenterTextView.setOnClickListener(this);
        helpCenterTextView.setText(ResourceManager.getInstance().getString(R.string.go_to_help_center));
    }

    /**
     * Written by the text watcher and read only by isActivityAlive.
     */
    private int ideaLength;
    /**
     * Set true by the first selectRadioButton call and never cleared, so once any category is
     * picked, the send path's category check passes.
     */
    private boolean feedbackTypeSelected;
    private RadioButton productSuggestRb;
    private RadioButton usedDoubtRb;
    private RadioButton programBugRb;
    private RadioButton musicErrorRb;
    private RadioButton payErrorRb;
    private TextView feedbackMusicTextView;
    private EditText feedbackIdeaEditText;
    private MenuItem sendMenuItem;
    private TextView feedbackLimitTextView;
    private TextView helpCenterTextView;
    private List<RadioButton> radioButtons;
    /**
     * Null until a radio button is clicked; passed as the category to FeedbackApi.submit.
     */
    private FeedbackApi.FeedbackType feedbackType;

    /**
     * Checks the given button and unchecks every other button in radioButtons, comparing by
     * reference, so this loop is what makes the category choice exclusive.
     */
    private void selectRadioButton(RadioButton radioButton) {
        feedbackTypeSelected = true;
        radioButton.setChecked(true);
        for (RadioButton button : radioButtons) {
            if (radioButton == button) {
                continue;
            } else {
                button.setChecked(false);
            }
        }
    }

    /**
     * A null field is left out of the list instead of being added as null.
     */
    private void addRadioButton(RadioButton radioButton) {
        if (radioButton != null) {
            radioButtons.add(radioButton);
        }
    }

    /**
     * Static and holding only a WeakReference, so the pending request does not keep the activity
     * reachable; if the reference has been cleared, finish is simply skipped.
     */
    private static class FeedbackSubmitCallback implements ApiClient.Callback {
        private WeakReference<FeedbackIdeaActivity> activityRef;

        public FeedbackSubmitCallback(FeedbackIdeaActivity activity) {
            activityRef = new WeakReference<FeedbackIdeaActivity>(activity);
        }

        @Override
        public void onResult(int statusCode, String responseData, int tag, Object entity) {
            // Dismissed first so the dialog closes on every outcome, including parse errors.
            LoadingDialog2.dismiss();
            // Success requires both HTTP 200 and a JSON body whose "response_data" is boolean
            // true; a 200 with false shows the fail toast, and so does any non-200 status.
            if (statusCode == 200) {
                try {
                    String response = new String(responseData);
                    JSONObject jsonObject = new JSONObject(response);
                    boolean result = jsonObject.getBoolean("response_data");
                    if (result) {
                        ToastUtils.showText(HSingApplication.getInstance(),
                                ResourceManager.getInstance().getString(R.string.thx_feedback));
                        FeedbackIdeaActivity activity = activityRef.get();
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        ToastUtils.showText(HSingApplication.getInstance(),
                                ResourceManager.getInstance().getString(R.string.submit_feedback_fail));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtils.showText(HSingApplication.getInstance(),
                        ResourceManager.getInstance().getString(R.string.submit_feedback_fail));
            }
        }
    }
}
