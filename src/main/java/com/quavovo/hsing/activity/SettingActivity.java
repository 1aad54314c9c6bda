/*
 * Shows the settings screen: each row either opens another activity, asks for confirmation through
 * a lazily built ConfirmDialog, or flips a server-side switch. Each action that waits on the
 * server (clearing the works cache, logout, a switch change) shows the static LoadingDialog2
 * before starting the work. onEvent dismisses that dialog when event 208, 4102 or 6733 arrives,
 * and also shows the outcome for 208 and 6733. The two dialog fields are shared by the show,
 * create and teardown methods, and onDestroy unsubscribes from EventBus before tearing them down.
 */
package com.quavovo.hsing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.switchbutton.SwitchButton;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.MsgNotifyManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SessionUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.WorksDiskCache;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

public class SettingActivity extends BasicActivity implements View.OnClickListener,
        EventBus.EventSubscriber, CompoundButton.OnCheckedChangeListener {

    /**
     * Both dialogs are built on first use by the show methods and reused afterwards until a
     * teardown method drops the reference.
     */
    private ConfirmDialog exitDialog;
    private ConfirmDialog clearCacheDialog;
    private TextView cacheSizeText;

    /**
     * Only dismisses exitDialog when it exists; the reference is kept, so a later showExitDialog
     * reuses the same dialog.
     */
    public void registerLogoutReceiver() {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    /**
     * Dismisses both dialogs but drops only clearCacheDialog, so the next showClearCacheDialog
     * builds a fresh one while exitDialog stays cached.
     */
    public void isActivityAlive() {
        registerLogoutReceiver();
        if (clearCacheDialog != null) {
            clearCacheDialog.dismiss();
        }
        clearCacheDialog = null;
    }

    public void unregisterLogoutReceiver() {
        registerLogoutReceiver();
        exitDialog = null;
    }

    /**
     * Stores the new dialog in clearCacheDialog itself and returns that same object, so the
     * caller's assignment changes nothing.
     */
    private ConfirmDialog createClearCacheDialog(Context context) {
        clearCacheDialog = new ConfirmDialog(this);
        clearCacheDialog.setContentGravity(Gravity.CENTER);
        clearCacheDialog.setMessageText(ResourceManager.getInstance().getString(R.string.is_confirm_clear_works_cache));
        clearCacheDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle window, int position) {
                window.cancel();
            }
        });

        clearCacheDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle window, int position) {
                // The confirm dialog is cancelled before the loading dialog appears. The loading
                // dialog stays up until onEvent dismisses it on 208, 4102 or 6733, or until
                // onDestroy.
                window.cancel();

                LoadingDialog2.show(SettingActivity.this, R.string.clearing);
                WorksDiskCache.getInstance().clearCache();
            }
        });
        return clearCacheDialog;
    }

    private ConfirmDialog createExitDialog(Context context) {
        exitDialog = new ConfirmDialog(this);
        exitDialog.setContentGravity(Gravity.CENTER);
        exitDialog.setMessageText(ResourceManager.getInstance().getString(R.string.is_confirm_exit));

        exitDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle window, int position) {
                window.cancel();
            }
        });

        exitDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle window, int position) {
                window.cancel();
                // No shown code dismisses this loading dialog after logout except onEvent and
                // onDestroy.
                LoadingDialog2.show(SettingActivity.this, R.string.logouting);

                SessionUtils.logout();
            }
        });
        return exitDialog;
    }

    private void initView() {
        TextView helpCenterTv = (TextView) findViewById(R.id.tv_help_center);
        helpCenterTv.setText(ResourceManager.getInstance().getString(R.string.help_center));
        TextView blackListTv = (TextView) findViewById(R.id.tv_black_list);
        blackListTv.setText(ResourceManager.getInstance().getString(R.string.black_list));
        TextView clearWorksTv = (TextView) findViewById(R.id.tv_clear_works_cache);
        clearWorksTv.setText(ResourceManager.getInstance().getString(R.string.clear_works_cache));
        TextView privacyTv = (TextView) findViewById(R.id.tv_privacy_policy);
        privacyTv.setText(ResourceManager.getInstance().getString(R.string.privacy_policy));
        TextView exitTv = (TextView) findViewById(R.id.activity_setting_exit_tv);
        exitTv.setText(ResourceManager.getInstance().getString(R.string.logout));
        TextView feedbackTv = (TextView) findViewById(R.id.tv_feedback);
        feedbackTv.setText(ResourceManager.getInstance().getString(R.string.feedback));
        TextView msgNotifyTv = (TextView) findViewById(R.id.tv_msg_notify);
        msgNotifyTv.setText(ResourceManager.getInstance().getString(R.string.msg_notify));
        TextView accountBindingTv = (TextView) findViewById(R.id.tv_account_binding);
        accountBindingTv.setText(ResourceManager.getInstance().getString(R.string.account_binding));
        TextView aboutTv = (TextView) findViewById(R.id.tv_about_hsing);
        aboutTv.setText(ResourceManager.getInstance().getString(R.string.about_hsing));


        // May be null. A null result hides the avatar row below instead of binding it, because the
        // else branch reads userInfo.
        AvatarUserInfo userInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());

        LinearLayout showKroomLayout = (LinearLayout)findViewById(R.id.activity_setting_show_kroom_layout);
        // The switch starts checked when flag 16 is clear, the same test onCheckedChanged inverts
        // when it writes the flag back.
        bindSwitchItem(showKroomLayout, R.string.show_kroom, MsgNotifyManager.getInstance().isFlagClear(16));
        setDividerText((LinearLayout)findViewById(R.id.divider_show_kroom), R.string.show_kroom_tip);

        LinearLayout showAvatarLayout = (LinearLayout)findViewById(R.id.activity_setting_show_avatar_layout);
        // The avatar row and its divider are hidden for the two named app builds or when no user
        // info exists. Otherwise the switch starts at userInfo.isShowAvatar().
        if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing") || userInfo == null) {
            showAvatarLayout.setVisibility(View.GONE);
            findViewById(R.id.divider_show_avatar).setVisibility(View.GONE);
        } else {
            bindSwitchItem(showAvatarLayout, R.string.open_avatar_switch, userInfo.isShowAvatar());
            setDividerText((LinearLayout)findViewById(R.id.divider_show_avatar), R.string.open_avatar_switch_content);
        }

        findViewById(R.id.activity_setting_msg_notify_layout).setOnClickListener(this);
        findViewById(R.id.activity_setting_account_binding_layout).setOnClickListener(this);
        findViewById(R.id.activity_setting_about_layout).setOnClickListener(this);
        findViewById(R.id.activity_setting_feedback_layout).setOnClickListener(this);

        View helpView = findViewById(R.id.activity_setting_help_layout);
        helpView.setOnClickListener(this);
        // The help row keeps its click listener; it is only hidden for this build.
        if (ApiConfig.appName.equals("gosing")) {
            helpView.setVisibility(View.GONE);
        }

        findViewById(R.id.activity_setting_clear_cache_layout).setOnClickListener(this);
        findViewById(R.id.activity_setting_privacy_policy_layout).setOnClickListener(this);
        findViewById(R.id.activity_setting_exit_tv).setOnClickListener(this);
        findViewById(R.id.activity_setting_black_layout).setOnClickListener(this);
        // Kept in a field because onEvent refreshes the same text after event 208. A null result
        // from getCachePath leaves the layout's own text.
        cacheSizeText = (TextView) findViewById(R.id.activity_setting_cache_size_tv);
        String cacheSizeStr = WorksDiskCache.getInstance().getCachePath();

        if (cacheSizeStr != null) {
            cacheSizeText.setText(cacheSizeStr);
        }
    }

    /**
     * setChecked runs before the listener is attached, so binding the initial state does not fire
     * onCheckedChanged or send a server call. The tag carries the row's id, which onCheckedChanged
     * switches on. Clicks on the row itself reach onClick, where no case matches these ids, so
     * they fall to default and do nothing.
     */
    private void bindSwitchItem(LinearLayout switchLayout, int resId, boolean checked) {
        switchLayout.setOnClickListener(this);
        TextView title = (TextView) switchLayout.findViewById(R.id.include_setting_switch_tv);
        title.setText(ResourceManager.getInstance().getString(resId));
        SwitchButton switchBtn = (SwitchButton) switchLayout.findViewById(R.id.include_setting_switch_btn);
        switchBtn.setChecked(checked);
        switchBtn.setOnCheckedChangeListener(this);
        switchBtn.setTag(switchLayout.getId());
    }

    private void setDividerText(LinearLayout parent, int resId) {
        TextView tipTv = (TextView) parent.findViewById(R.id.divider_tv);
        tipTv.setText(ResourceManager.getInstance().getString(resId));
        tipTv.setVisibility(View.VISIBLE);
    }

    /**
     * The isShowing check keeps a second tap from calling show on a dialog already on screen.
     */
    public void showExitDialog(){
        if(exitDialog == null){
            exitDialog = createExitDialog(this);
        }

        if(!exitDialog.isShowing()){
            exitDialog.show();
        }
    }

    public void showClearCacheDialog(){
        if(clearCacheDialog == null){
            clearCacheDialog = createClearCacheDialog(this);
        }

        if(!clearCacheDialog.isShowing()){
            clearCacheDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.setting), backListener);
        initView();
        // These three codes are exactly the cases onEvent handles; any other code would fall
        // through the switch untouched.
        EventBus.getInstance().register(this, new int[]{208, 6733, 4102});
    }

    @Override
    public void onCheckedChanged(CompoundButton switchBtn, boolean newCheck) {
        // The tag is always an Integer row id set by bindSwitchItem, so the unboxing cast holds
        // for every switch bound there.
        int viewId = (Integer) switchBtn.getTag();
        switch (viewId) {
            case R.id.activity_setting_show_kroom_layout:
                LoadingDialog2.show(this);
                // The flag value is the inverse of the switch. Turning the switch on gives
                // newCheck true, value false, and setMsgButtonFlag(0, 16), which matches the
                // isFlagClear(16) test used to set the initial state.
                int flag = 16;
                boolean value = !newCheck;
                MsgNotifyManager.getInstance().setMsgButtonFlag(value?1:0, flag);
                break;
            case R.id.activity_setting_show_avatar_layout:
                LoadingDialog2.show(this);
                // Unlike the flag switch above, the avatar switch passes its new state straight
                // through. onEvent dismisses the loading dialog on 6733.
                AvatarApi.getInstance().setFlag(newCheck);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_setting_msg_notify_layout:
                ActivityNavigator.startActivitySafely(this, new Intent(this, SettingMsgActivity.class));
                break;

            case R.id.activity_setting_account_binding_layout:
                ActivityNavigator.startActivitySafely(this, new Intent(this, AccountBindingActivity.class));
                break;

            case R.id.activity_setting_black_layout:
                ActivityNavigator.startActivitySafely(this, new Intent(this, BlackListActivity.class));
                break;
            case R.id.activity_setting_help_layout:
            {
                Intent intent = new Intent(this, BaseWebViewActivity.class);
                // The help page gets only a URL, while the privacy page below also passes an
                // actionbar title.
                intent.putExtra("base_webview_url", ApiConfig.supportUrl);
                ActivityNavigator.startActivitySafely(this, intent);
            }
            break;

            case R.id.activity_setting_clear_cache_layout:
                showClearCacheDialog();
                break;

            case R.id.activity_setting_about_layout:
                ActivityNavigator.startActivitySafely(this, new Intent(this, AboutEncoreActivity.class));
                break;

            case R.id.activity_setting_privacy_policy_layout:
            {
                Intent intent = new Intent(this, BaseWebViewActivity.class);
                intent.putExtra("actionbar_title", ResourceManager.getInstance().getString(
                        R.string.privacy_policy));
                intent.putExtra("base_webview_url", ApiConfig.privacyUrl);
                ActivityNavigator.startActivitySafely(this, intent);
            }
            break;

            case R.id.activity_setting_feedback_layout:
                ActivityNavigator.startActivitySafely(this, new Intent(this, FeedbackIdeaActivity.class));
                break;

            case R.id.activity_setting_exit_tv:
                showExitDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        // Events that arrive while the activity is finishing are dropped, so no view or dialog is
        // touched during teardown.
        if (isFinishing()) {
            return;
        }
        switch (message.code) {
            case 4102:
                LoadingDialog2.dismiss();
                break;
            case 208:
                LoadingDialog2.dismiss();
                // flag picks the success or failure toast. The size text is refreshed either way,
                // and a null result leaves the old text.
                if (message.flag) {
                    ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.cache_cleared));
                } else {
                    ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.clear_fail));
                }
                String cacheSizeStr =  WorksDiskCache.getInstance().getCachePath();
                if (cacheSizeStr != null) {
                    cacheSizeText.setText(cacheSizeStr);
                }
                break;

            case 6733: {
                LoadingDialog2.dismiss();
                // The user info is refetched only when success is true and data is a non-null
                // Boolean true. For example, success true with data false skips the refetch. The
                // cast assumes data is a Boolean whenever it is non-null.
                boolean value = message.success && message.data != null && (Boolean) message.data;
                if (value) {
                    int uid = HSingApplication.getInstance().getUid();
                    AvatarApi.getInstance().getUserInfo(uid);
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops onEvent from running while the dialogs below are dismissed and
        // released.
        EventBus.getInstance().unregister(this);
        isActivityAlive();
        unregisterLogoutReceiver();
        LoadingDialog2.dismiss();
        super.onDestroy();
    }
}
