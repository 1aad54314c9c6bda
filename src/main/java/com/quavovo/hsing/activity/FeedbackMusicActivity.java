/*
 * Collects a singer name and a song name and sends them as song feedback, through
 * FeedbackApi.submit with type ACCOMPANY, when the toolbar Send item is tapped.
 * onOptionsItemSelected checks the network and then calls registerLogoutReceiver, which validates
 * both fields, packs them into a JSON string, shows a loading dialog and starts the request.
 * MusicFeedbackSubmitCallback closes the dialog and, if the server reports success, thanks the
 * user and finishes the screen.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.view.MenuItemCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.FeedbackApi;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackMusicActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_music);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.feedback_song, backListener);
        // initView fills the two EditText fields that registerLogoutReceiver later reads, so it
        // must run before any Send tap.
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Send uses R.id.done_menu_id, the id that onOptionsItemSelected matches to start
        // submitting.
        sendMenuItem = menu.add(Menu.NONE, R.id.done_menu_id, Menu.NONE, ResourceManager.getInstance().getString(R.string.send));
        MenuItemCompat.setShowAsAction(sendMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        sendMenuItem.setEnabled(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks LoadingDialog2 to dismiss the submit dialog in case the activity is destroyed
        // before the callback runs.
        LoadingDialog2.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                break;
            case R.id.done_menu_id:
                // Without a network, the user gets a toast and nothing is validated or sent.
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    return true;
                }
                registerLogoutReceiver();
                // Returns true whether or not the input passed validation, so the tap counts as
                // handled.
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        songerEditText = (EditText) findViewById(R.id.feedback_music_songer_et);
        songerEditText.setHint(ResourceManager.getInstance().getString(R.string.feedback_music_songer_name));
        songEditText = (EditText) findViewById(R.id.feedback_music_song_et);
        songEditText.setHint(ResourceManager.getInstance().getString(R.string.feedback_music_song_name));
    }

    private EditText songEditText;
    private EditText songerEditText;
    private MenuItem sendMenuItem;

    /**
     * Validates the singer first, then the song, each after trimming; the first empty one gets its
     * own toast and nothing is sent. For example, a singer of "  " trims to empty and shows the
     * singer prompt even if the song is filled.
     */
    public void registerLogoutReceiver() {
        String songerString = songerEditText.getText().toString().trim();
        String songString = songEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(songerString)) {
            if (!TextUtils.isEmpty(songString)) {
                // Both names travel in one JSON string, under "singerName" and "musicName", as the
                // text argument of FeedbackApi.submit.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("singerName", songerString);
                    jsonObject.put("musicName", songString);
                    LoadingDialog2.show(this, ResourceManager.getInstance()
                            .getString(R.string.submiting), false);
                    FeedbackApi.submit(FeedbackApi.FeedbackType.ACCOMPANY, jsonObject.toString(), new MusicFeedbackSubmitCallback(this));
                    // Keyboards are hidden only after the request is started; rejected input does
                    // not reach these calls.
                    KeyboardUtils.hideKeyboard(songerEditText);
                    KeyboardUtils.hideKeyboard(songEditText);
                } catch (JSONException e) {
                    // A failing put returns before the dialog is shown or any request is made,
                    // with no message to the user.
                    return;
                }
            } else {
                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance()
                        .getString(R.string.feedback_music_input_song_name));
            }
        } else {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance()
                    .getString(R.string.feedback_music_input_songer_name));
        }
    }

    /**
     * Reports results the same way as the idea screen's callback, and is static with a
     * WeakReference so the request does not keep this activity reachable.
     */
    private static class MusicFeedbackSubmitCallback implements ApiClient.Callback {
        private WeakReference<FeedbackMusicActivity> activityRef;

        public MusicFeedbackSubmitCallback(FeedbackMusicActivity activity) {
            activityRef = new WeakReference<FeedbackMusicActivity>(activity);
        }

        @Override
        public void onResult(int statusCode, String responseData, int tag, Object entity) {
            LoadingDialog2.dismiss();
            // Only HTTP 200 with "response_data" true counts as success. Anything else shows the
            // fail toast, except a parse error, which is only printed.
            if (statusCode == 200) {
                try {
                    String response = new String(responseData);
                    JSONObject jsonObject = new JSONObject(response);
                    boolean result = jsonObject.getBoolean("response_data");
                    if (result) {
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.thx_feedback));
                        FeedbackMusicActivity activity = activityRef.get();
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
