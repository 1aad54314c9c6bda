/*
 * Base screen that lays every subclass out under a translucent status bar, registers itself with
 * ActivityNavigator and closes itself when a logout, kicked or quit broadcast arrives. onCreate
 * either ends the whole process, when HSingApplication.pendingCount is 0, or creates the
 * ActivityHandler and registers the screen and its receiver. The receiver, the back-click path and
 * window focus changes all pass work to that one handler as message codes, so these paths act only
 * after onCreate has set it up. Content set through either setContentView is wrapped in a
 * FrameLayout, and on KitKat and later the toolbar is moved down by the status bar height.
 */
package com.quavovo.hsing.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.DatabaseManager;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LoadingDialog2;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class BasicActivity extends AppCompatActivity {

    /**
     * LogoutReceiver compares incoming actions against these same constants to choose message code
     * 1, 2 or 3.
     */
    private static final String LOGOUT_ACTION = "com.quavovo.hsing.android.action.LOGOUT";
    private static final String KICKED_ACTION = "com.quavovo.hsing.android.action.KICKED";
    private static final String QUIT_ACTION = "com.quavovo.hsing.android.action.QUIT";

    static {
        String prefixedLogoutAction = ApiConfig.appName + "_com.quavovo.hsing.android.action.LOGOUT";
        String prefixedKickedAction = ApiConfig.appName + "_com.quavovo.hsing.android.action.KICKED";
        String prefixedQuitAction = ApiConfig.appName + "_com.quavovo.hsing.android.action.QUIT";
    }

    /**
     * Kept so the same instance can be unregistered. It is set to null afterwards, so repeated
     * unregister calls from onPause and onDestroy do nothing.
     */
    private LogoutReceiver logoutReceiver;
    /**
     * Stays null if onCreate returns early at the pendingCount check; the receiver and the focus
     * path check for null before posting.
     */
    private ActivityHandler handler = null;

    /**
     * One-shot target: message 21 shows the keyboard for it and resets it to null.
     */
    private EditText focusedEditText = null;

    private FrameLayout contentContainer;

    private Toolbar toolbar;

    /**
     * Subclasses can attach this to a back button. It goes through handleBackClick, so
     * backClickEnabled and the keyboard-hide delay apply.
     */
    public BackClickListener backListener;

    public HashMap<Integer, Boolean> stateFlags;

    /**
     * When false, handleBackClick ignores clicks. onBackPressed and the home menu item do not
     * check it.
     */
    public boolean backClickEnabled = true;

    protected void setFocusedEditText(EditText et) {
        this.focusedEditText = et;
    }


    /**
     * Looks up real_tool_bar once and caches it; the result is null if the current layout has no
     * view with that id.
     */
    public Toolbar getToolbar() {
        if (this.toolbar == null) {
            this.toolbar = (Toolbar) findViewById(R.id.real_tool_bar);
        }
        return this.toolbar;
    }

    private View toolbarLine;

    public void hideToolbarLine() {
        if (this.toolbarLine == null) {
            this.toolbarLine = findViewById(R.id.tool_bar_line);
        }
        this.toolbarLine.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            handleBackClick();
        }
    }

    public BasicActivity() {
        this.stateFlags = new HashMap<Integer, Boolean>();
    }

    /**
     * The container is built from the application context and holds the given view at match_parent
     * in both directions.
     */
    private void wrapInContainer(View v) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        this.contentContainer = new FrameLayout(getApplicationContext());
        this.contentContainer.addView(v, params);
    }

    /**
     * Empty by default; subclasses may override it.
     */
    protected void onSoftKeyboardStateChanged(boolean show) {
    }

    @Override
    public void setContentView(int layoutResId) {
        // The view is inflated without a parent, so its root layout params are dropped and it is
        // sized by the container instead.
        View v = this.getLayoutInflater().inflate(layoutResId, null);
        setContentView(v);
    }

    /**
     * Uses the toolbar field directly, so getToolbar must have filled it first. setContentView
     * does this on KitKat and later when the layout has tool_bar. Hiding sets the height to 0
     * instead of GONE.
     */
    public void setToolbarVisible(boolean visible) {
        if (visible) {
            this.toolbar.getLayoutParams().height = (int) getResources().getDimension(R.dimen.action_bar_height);
        } else {
            this.toolbar.getLayoutParams().height = 0;
        }
        this.toolbar.requestLayout();
    }

    public void setToolbarLineColor(int color) {
        if (this.toolbarLine == null) {
            this.toolbarLine = findViewById(R.id.tool_bar_line);
        }
        this.toolbarLine.setBackgroundColor(color);
    }

    @Override
    public void setContentView(View view) {
        this.wrapInContainer(view);
        super.setContentView(this.contentContainer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Gap between the designed top padding and the real status bar, in pixels. For
            // example, padding 72 and status bar 63 give 9, so a 200 px tool_bar becomes 191 px
            // and its inner toolbar gets 63 px of top padding.
            float diff = getResources().getDimension(R.dimen.action_bar_padding_top) - ScreenUtils.getStatusBarHeight(getApplicationContext());
            View toolbarView = findViewById(R.id.tool_bar);
            if (toolbarView == null) {
                return;
            }
            ViewGroup.LayoutParams params = toolbarView.getLayoutParams();
            params.height = params.height - (int) diff;
            toolbarView.setLayoutParams(params);
            getToolbar().setPadding(0, ScreenUtils.getStatusBarHeight(getApplicationContext()), 0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //透明狀態列
        ToolbarHelper.enableTranslucentStatusBar(getWindow());

        // A count of 0 sends a restart broadcast and kills this process with a shell command. The
        // method returns before the handler, receiver and navigator entry are set up.
        if (HSingApplication.pendingCount == 0) {
            sendBroadcast(new Intent(ApiConfig.appName + ".com.quavovo.hsing.restart"));
            try {
                Runtime.getRuntime().exec("kill -9 " + android.os.Process.myPid());
            } catch (IOException e) {
                e.printStackTrace();
            }
            finish();
            return;
        }

        this.backListener = new BackClickListener();
        DatabaseManager.getInstance(getApplicationContext()).checkPublicDatabase();
        this.handler = new ActivityHandler(this);
        // Registered under its canonical class name. It is removed in onPause or onStop when
        // finishing, and again in onDestroy.
        ActivityNavigator.addActivity(this, this.getClass()
                .getCanonicalName());
        this.registerLogoutReceiver();
    }

    /**
     * Hides the keyboard, then calls onBackPressed 200 ms later through the handler, which must
     * already exist.
     */
    protected void handleBackClick() {
        if (backClickEnabled) {
            KeyboardUtils.hideKeyboard(this.contentContainer);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            }, 200);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.isFinishing()) {
            AppLogger.info("BasicActivity", "----------" + this + "----Finishing--onStop---------");
            ActivityNavigator.removeActivity(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLogger.info("BasicActivity", "----------" + this + "------onRestart---------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterLogoutReceiver();
        ActivityNavigator.removeActivity(this);
        // Clearing the weak reference makes any message still queued, such as a 2000 ms quit,
        // return early in handleMessage.
        if (this.handler != null)
            if (this.handler.activityRef != null) {
                this.handler.activityRef.clear();
            }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, cleanup starts at pause, so the receiver stops early. The later
        // unregister in onDestroy then finds the field null and does nothing.
        if (this.isFinishing()) {
            AppLogger.info("BasicActivity", "----------" + this + "----Finishing--onPause---------");
            ActivityNavigator.removeActivity(this);
            this.unregisterLogoutReceiver();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppLogger.info("BasicActivity", "----------" + this + "------ Focus=" + hasFocus + " ---------");
        if (hasFocus) {
            // Waits 50 ms after focus is gained before showing the keyboard for the saved edit
            // text.
            if (this.focusedEditText != null && this.handler != null) {
                // 21: show the keyboard for the focused edit text
                this.handler.sendEmptyMessageDelayed(21, 50);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super throws away everything the framework saved, so a recreated screen
        // gets an empty bundle and restores no view or fragment state.
        outState.clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.info("BasicActivity", "----------" + this + "------onNewIntent---------");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled. Any other item returns false without calling the
        // superclass.
        int currentId = item.getItemId();
        switch (currentId) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    private void registerLogoutReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BasicActivity.LOGOUT_ACTION);
        filter.addAction(BasicActivity.KICKED_ACTION);
        filter.addAction(BasicActivity.QUIT_ACTION);
        this.logoutReceiver = new LogoutReceiver();
        // On Android 13 and later the receiver is not exported, so only broadcasts from inside the
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(this.logoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(this.logoutReceiver, filter);
    }

    private boolean isActivityAlive() {
        // A child activity, or one already finishing, is treated as not alive, so finish is not
        // called again.
        return !this.isChild() && !this.isFinishing();
    }

    private void unregisterLogoutReceiver() {

        AppLogger.info("BasicActivity", "準備解除註冊closeRCReceiver");
        // Unregistering an instance the system no longer knows throws, so the error is logged
        // instead of ending the lifecycle callback.
        try {
            if (this.logoutReceiver != null) {
                unregisterReceiver(this.logoutReceiver);
                this.logoutReceiver = null;
                AppLogger.info("BasicActivity", "成功解除註冊closeRCReceiver");
            }
        } catch (Exception e) {
            AppLogger.info("BasicActivity", "解除註冊closeRCReceiver時異常");
            e.printStackTrace();
        }

    }

    protected void moveToBack() {
        AppLogger.info("BasicActivity", "----------" + this + "------moveRcToBack---------");
        // Sends the whole task to the background without finishing it, whether or not this screen
        // is the task root.
        moveTaskToBack(true);
    }

    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays 0 for any action not listed, and then nothing is posted.
            int action = 0;
            String act = intent.getAction();
            boolean callFinish = false;

            // message codes: 1 logout, 2 kicked, 3 quit
            if (LOGOUT_ACTION.equals(act)) {
                action = 1;
            } else if (KICKED_ACTION.equals(act)) {
                action = 2;
            } else if (QUIT_ACTION.equals(act)) {
                action = 3;
                // Only the quit action reads close_delay. If it is true, code 3 is posted 2000 ms
                // later; if it is absent or false, the screen closes at once.
                if (intent.hasExtra("close_delay")) {
                    callFinish = intent.getBooleanExtra(
                            "close_delay", false);
                }
            }
            if (action != 0 && handler != null) {
                handler.sendEmptyMessageDelayed(action,
                        callFinish ? 2000 : 0);
            }
        }
    }


    /**
     * Static, holding the screen through a weak reference, so queued messages do not keep a
     * destroyed screen in memory.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<BasicActivity> activityRef;

        ActivityHandler(BasicActivity activity) {
            this.activityRef = new WeakReference<BasicActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BasicActivity activity = this.activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case 1: // logout
                    if (activity.isActivityAlive()) {
                        activity.finish();
                    }
                    break;
                case 2: // kicked
                    if (activity.isActivityAlive()) {
                        activity.finish();
                    }
                    break;
                case 3: // quit
                    if (activity.isActivityAlive()) {
                        activity.finish();
                    }
                    break;
                case 4:
                    if (activity.isActivityAlive()) {
                        activity.finish();
                    }
                    break;
                // Dismisses LoadingDialog2 through a static call that does not use this screen.
                case 20:
                    LoadingDialog2.dismiss();
                    break;
                case 21: // show keyboard
                    // Clears the field after showing the keyboard, so later focus changes do not
                    // open it again.
                    KeyboardUtils.showKeyboard(activity.focusedEditText);
                    activity.focusedEditText = null;
                    break;
            }
        }
    }
}
