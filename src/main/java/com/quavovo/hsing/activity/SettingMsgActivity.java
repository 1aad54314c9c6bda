/*
 * Edits notification preferences with six switch rows, each bound by bindSwitchItem and tagged
 * with its row's view id. onCheckedChanged dispatches on that tag: two rows write local
 * preferences directly, and four write server flags 1, 2, 4 and 8 with the switch state inverted.
 * The EventBus subscription made in onCreate and dropped in onDestroy is what dismisses the
 * loading dialog after a flag write. Event 4102 is the only code handled.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.switchbutton.SwitchButton;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.MsgNotifyManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LoadingDialog;

/**
 * Notification settings. Sound and vibrate are stored through AppPreferences at once. The four
 * message-type switches go through MsgNotifyManager and keep loadingDialog up until event 4102
 * arrives.
 */
public class SettingMsgActivity extends BasicUmengReportActivity implements CompoundButton.OnCheckedChangeListener, EventBus.EventSubscriber {

    /**
     * Created in initViews and nulled in onDestroy; onCheckedChanged and onEvent both assume it is
     * non-null.
     */
    private LoadingDialog loadingDialog;
    private AppPreferences messageSettings;
    private LinearLayout likeLayout;
    private LinearLayout commentLayout;
    private LinearLayout giftLayout;
    private LinearLayout clanLayout;

    /**
     * Both base-class hooks are overridden with no work here.
     */
    @Override
    protected void isActivityAlive() {

    }

    @Override
    protected void unregisterLogoutReceiver() {

    }

    private void initViews(){
        messageSettings = AppPreferences.getInstance();
        loadingDialog = new LoadingDialog(this);
        LinearLayout notifySoundLayout = (LinearLayout) findViewById(R.id.activity_setting_msg_notify_sound_layout);
        bindSwitchItem(notifySoundLayout, R.string.msg_notify_sound, messageSettings.isRemindSound());

        LinearLayout notifyVibrateLayout = (LinearLayout) findViewById(R.id.activity_setting_msg_notify_vibrate_layout);
        bindSwitchItem(notifyVibrateLayout, R.string.msg_notify_vibrate, messageSettings.isRemindVibrate());

        LinearLayout msgNotifyTextLayout = (LinearLayout) findViewById(R.id.activity_setting_msg_notify_tip_layout);
        setDividerText(msgNotifyTextLayout, R.string.msg_notify_tip);

         likeLayout = (LinearLayout) findViewById(R.id.activity_setting_msg_type_like_layout);
         commentLayout = (LinearLayout) findViewById(R.id.activity_setting_msg_type_comment_layout);
         giftLayout = (LinearLayout) findViewById(R.id.activity_setting_msg_type_gift_layout);
         clanLayout = (LinearLayout) findViewById(R.id.activity_setting_msg_type_clan_layout);
        // Runs after the four row fields are assigned, since bindTypeSwitches reads them.
        bindTypeSwitches();

        LinearLayout msgTypeTextLayout = (LinearLayout) findViewById(R.id.activity_setting_msg_type_tip_layout);
        setDividerText(msgTypeTextLayout, R.string.msg_type_tip);
    }

    private void bindTypeSwitches() {
        // Each row uses its own power of two (1, 2, 4 or 8), so the switches test separate flags.
        // SettingActivity uses 16 for its room switch.
        bindSwitchItem(likeLayout, R.string.msg_type_like, MsgNotifyManager.getInstance().isFlagClear(1));
        bindSwitchItem(commentLayout, R.string.msg_type_comment, MsgNotifyManager.getInstance().isFlagClear(2));
        bindSwitchItem(giftLayout, R.string.msg_type_gift, MsgNotifyManager.getInstance().isFlagClear(4));
        bindSwitchItem(clanLayout, R.string.msg_type_clan, MsgNotifyManager.getInstance().isFlagClear(8));
    }

    /**
     * Attaching the listener after setChecked keeps the initial binding from writing preferences
     * or sending a flag change.
     */
    private void bindSwitchItem(LinearLayout switchLayout, int resId, boolean checked) {
        TextView title = (TextView) switchLayout.findViewById(R.id.include_setting_switch_tv);
        title.setText(ResourceManager.getInstance().getString(resId));
        SwitchButton switchBtn = (SwitchButton) switchLayout.findViewById(R.id.include_setting_switch_btn);
        switchBtn.setChecked(checked);
        switchBtn.setOnCheckedChangeListener(this);
        switchBtn.setTag(switchLayout.getId());
    }

      @Override
      public void onCheckedChanged(CompoundButton switchBtn, boolean newCheck) {
          int viewId = (Integer)switchBtn.getTag();
          switch (viewId){
              case R.id.activity_setting_msg_notify_sound_layout:
                  // Sound and vibrate take newCheck as is and show no loading dialog, because they
                  // wait on no event.
                  messageSettings.setRemindSound(newCheck);
                  break;
              case R.id.activity_setting_msg_notify_vibrate_layout:
                  messageSettings.setRemindVibrate(newCheck);
                  break;
              case R.id.activity_setting_msg_type_like_layout:
                  loadingDialog.show();
                  // Inverted like SettingActivity: turning the gift switch on calls
                  // setMsgButtonFlag(0, 4), and turning it off calls setMsgButtonFlag(1, 4).
                  MsgNotifyManager.getInstance().setMsgButtonFlag(newCheck ? 0 : 1, 1);
                  break;
              case R.id.activity_setting_msg_type_comment_layout:
                  loadingDialog.show();
                  MsgNotifyManager.getInstance().setMsgButtonFlag(newCheck ? 0 : 1, 2);
                  break;
              case R.id.activity_setting_msg_type_gift_layout:
                  loadingDialog.show();
                  MsgNotifyManager.getInstance().setMsgButtonFlag(newCheck ? 0 : 1, 4);
                  break;
              case R.id.activity_setting_msg_type_clan_layout:
                  loadingDialog.show();
                  MsgNotifyManager.getInstance().setMsgButtonFlag(newCheck ? 0 : 1, 8);
                  break;
              default:
                  break;
          }
      }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_msg);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.msg_notify, backListener);
        // The subscription starts before initViews creates loadingDialog, so onEvent relies on no
        // 4102 arriving before initViews has run.
        EventBus.getInstance().register(this, new int[]{4102});
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unsubscribe comes before loadingDialog is nulled, so onEvent no longer runs once the
        // field is cleared.
        EventBus.getInstance().unregister(this);
        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void setDividerText(LinearLayout parent, int resId) {
        TextView tipTv = (TextView) parent.findViewById(R.id.divider_tv);
        tipTv.setText(ResourceManager.getInstance().getString(resId));
        tipTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        // Only 4102 is subscribed. It closes the loading dialog shown by any of the four
        // message-type switches.
        switch (message.code) {
            case 4102:
                loadingDialog.dismiss();
                break;
        }
    }


}
