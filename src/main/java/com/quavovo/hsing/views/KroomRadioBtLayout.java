/*
 * Drives the top bar of a radio-style room: the anchor's nickname, avatar, follow button, fans
 * count or countdown, the room number, a short topic and the charm rank. The inherited handler
 * carries two messages. Message 1 ticks a once-per-second countdown of endTime minus
 * elapsedSeconds. Message 2 dismisses the follow-guide popup. updateSinger chooses the anchor's
 * info from KRoomHandler or KRoomJNI and starts or stops that countdown. setKRoom fills in the
 * room number and default topic and resets the anchor to the not-live state. Clicks on close, exit
 * and topic go to the presenter or the topic popup; other clicks fall through to the base class.
 */
package com.quavovo.hsing.views;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.RadioTopicPopup;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.TimeFormatter;

import java.util.Locale;

public class KroomRadioBtLayout extends KroomBtLayout {
  private TextView fansText;
  private TextView roomNumText;
  private KroomAdmire topicView;
  private ImageView closeButton;
  /**
   * Seconds counted by message 1 ticks; reset to 0 when no live runs.
   */
  private long elapsedSeconds;
  private String topic;
  private Drawable levelIcon;

  /**
   * Used as a total in seconds: the remaining time is endTime minus elapsedSeconds.
   */
  private long endTime;

  public KroomRadioBtLayout(Context context, AttributeSet atts) {
    super(context, atts);
  }

  public void setEndTime(final long enTime) {
    endTime = enTime;
  }

  @Override protected void initResIds() {
    charmListTitleRes = R.string.radio_live_charm_rank;
    heartIconRes = R.drawable.heart_small_radio;
    spanColorRes = R.color.gold_yellow;
    levelIcon = getResources().getDrawable(R.drawable.voice_lv);
    // setCompoundDrawables draws a drawable at its own bounds, so the icon needs a 4.67 dp square
    // set here.
    levelIcon.setBounds(0, 0, ScreenUtils.dipToPx(4.67F),
        ScreenUtils.dipToPx(4.67F));
  }

  @Override protected void bindTopViews() {
    fansText = (TextView) findViewById(R.id.kroom_singer_fans_tv);
    roomNumText = (TextView) findViewById(R.id.kroom_radio_live_id_tv);
    topicView = (KroomAdmire) findViewById(R.id.kroom_radio_live_short_topic_tv);
    topicView.setOnClickListener(this);
    closeButton = (ImageView) findViewById(R.id.kroom_min_close);
    closeButton.setOnClickListener(this);
  }

  /**
   * A tap on the singer passes the current anchor, or failing that the room owner, to
   * presenter.kickUser.
   */
  @Override protected void showSingerInfo() {
    KRoomUserInfo userInfo = singerUserInfo;
    if (userInfo == null) {
      userInfo = KRoomJNI.fetchOwnerInfo();
    }
    if (userInfo == null) {
      return;
    }
    if (presenter != null) {
      presenter.kickUser(userInfo);
    }
  }

  @Override public void release() {
    super.release();
  }

  @Override public void showMiniGuide() {

    if (presenter == null) {
      return;
    }
    // The local user never sees a guide to follow themselves.
    if (singerUserInfo.getUid() == KRoomJNI.getMyUid()) {
      return;
    }
    if (!FriendManager.getInstance().isFocused(singerUserInfo.getUid())
        && (presenter.getCurrentActivity() != null)) {
      // Places the popup just below singerLayout and left of centre: height 80 gives offsetY 90,
      // width 200 gives offsetX 100 - 20 = 80.
      int offsetY = singerLayout.getHeight() + singerLayout.getHeight() / 8;
      int offsetX = (singerLayout.getWidth() / 2) - (singerLayout.getWidth() / 10);
      PopupDialogManager.getInstance()
          .showDialog(presenter.getCurrentActivity(), Gravity.START | Gravity.TOP, offsetX,
              offsetY + (int) getResources().getDimension(R.dimen.action_bar_padding_top),
              1, R.string.guide_radio_focus)
          .setWidth(ScreenUtils.dipToPx(60.0f));
      // Message 2 dismisses the popup after 5 seconds.
      handler.sendEmptyMessageDelayed(2, 5000);
    }
  }

  // what 1: countdown tick, what 2: dismiss the guide popup
  @Override public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        // Example: endTime 3700 and elapsed 1 leave 3699 > 3600, so the text shows h:m:s; from
        // 3600 down it shows m:s. Each tick schedules the next one until message 1 is removed.
        elapsedSeconds += 1;
        long leftSeconds = endTime - elapsedSeconds;
        if (leftSeconds > 60 * 60) {
          String[] hms = TimeFormatter.splitHours(leftSeconds);
          fansText.setText(hms[0] + ":" + hms[1] + ":" + hms[2]);
        } else {
          String[] hms = TimeFormatter.splitMinutes(leftSeconds);
          fansText.setText(hms[0] + ":" + hms[1]);
        }
        handler.sendEmptyMessageDelayed(1, 1000);
        return true;
      case 2:
        PopupDialogManager.getInstance().dismissAll();
        return true;
    }

    return super.handleMessage(msg);
  }

  @Override public void onClick(View view) {

    switch (view.getId()) {
      case R.id.kroom_min_close:
        KRoomUserInfo ownerInfo = KRoomHandler.getInstance().getOwnerInfo();
        if(presenter == null) {
          return;
        }
        // An unknown owner or a non-owner gets the settings popup; only the owner is asked to
        // confirm ending the live.
        if (ownerInfo == null || ownerInfo.getUid() != KRoomJNI.getMyUid()) {
          presenter.showRoomSettingPopup(view, this);
        } else {
          presenter.showConfirmFinishLive();
        }
        break;
      case R.id.pop_kroom_radio_exit_mini:
        Analytics.reportTypedEvent("radio_update_mini", "");
        KMicItem first = KMicJNI.fetchFirstMicItem();
        // This returns rather than breaks, so the local user holding the first mic stays in the
        // mini state.
        if (first != null && first.isMyMic()) {
          return;
        }
        if (presenter != null) {
          presenter.resume();
        }
        break;
      case R.id.kroom_radio_live_short_topic_tv:
        // The popup is built once and reused; without a presenter nothing is shown.
        if (null == bulletinDialog) {
          if (null != presenter) {
            bulletinDialog = new RadioTopicPopup(presenter.getCurrentActivity());
            bulletinDialog.setTitleText(ResourceManager.getInstance().getString(R.string.topic_today));
          } else {
            break;
          }
        }
        // The popup gets the full topic, while topicView shows at most seven characters.
        bulletinDialog.setTopicText(topic);
        bulletinDialog.showAsDropDown(topicView, 0, ScreenUtils.dipToPx(8.0f));
        Analytics.reportTypedEvent("radio_update_topic", "");
        break;
      case R.id.pop_kroom_radio_exit_exit:
        Analytics.reportTypedEvent("radio_update_exit", "");
        if (presenter != null) {
          presenter.exitRadioRoom();
        }
        break;
      default:
        super.onClick(view);
        break;
    }
  }

  @Override public void setKRoom(KRoom kRoom) {
    room = kRoom;
    if (roomNumText != null) {
      roomNumText.setText(
          String.format(Locale.US, ResourceManager.getInstance().getString(R.string.room_number_d), kRoom.getRid()));
    }
    setTopic("");
    // With enter false and uid 0, updateSinger tries fetchKRoomUserInfo(0) and otherwise shows the
    // no-live state.
    updateSinger(false, 0);
  }

  public void setShowGiftMargin(float margin) {
    View showGift = findViewById(R.id.kroom_showGift);
    ((RelativeLayout.LayoutParams) showGift.getLayoutParams()).topMargin =
        ScreenUtils.dipToPx(margin);
    showGift.requestLayout();
  }

  @Override public void setAdmire(int left) {

  }

  public void setTopic(String topic) {
    if (topicView != null) {
      if (TextUtils.isEmpty(topic)) {
        // An empty or null topic becomes a default room title built from the owner's nickname.
        topic = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.my_radio_live_room),
            KRoomJNI.fetchOwnerInfo().getNick());
      }
      this.topic = topic;
      // Example: a ten-character topic shows only its first seven characters.
      if (topic.length() > 7) {
        topic = topic.substring(0, 7);
      }
      topicView.setTitle(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.topic_is), topic), false,
          heartIconRes);
    }
  }

  /** The live's anchor: live true with the anchor's uid, false when no live runs. */
  public void setAnchorState(boolean live, int uid) {
    updateSinger(live, uid);
  }

  public void showGuide() {
    showMiniGuide();
  }

  @Override protected void updateSinger(boolean enter, int uid) {
    singerInfoPanel.setVisibility(View.VISIBLE);
    // The assignments run inside the condition. When entering, the handler's owner info is tried
    // first. Otherwise, or if that is null, the info for uid is fetched. Only if both are null
    // does the else branch run.
    if ((enter && ((singerUserInfo = KRoomHandler.getInstance().getOwnerInfo()) != null))
        || (singerUserInfo = KRoomJNI.fetchKRoomUserInfo(uid)) != null) {
      // The countdown runs only when the given uid is the local user's; other anchors show a fans
      // count.
      if (uid == KRoomJNI.getMyUid()) {
        // The relative variant exists from API 17 and places the icon at the text's start side.
        if (Build.VERSION.SDK_INT >= 17) {
          fansText.setCompoundDrawablesRelative(levelIcon, null, null, null);
        } else {
          fansText.setCompoundDrawables(levelIcon, null, null, null);
        }
        // Removing pending ticks first keeps a single tick chain; repeated calls would otherwise
        // speed the countdown up.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
      } else {
        fansText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.d_fans), singerUserInfo.getFansNum()));
        fansText.setCompoundDrawables(null, null, null, null);
      }
    } else {
      // With no live anchor, the owner's info still supplies the name and avatar below.
      singerUserInfo = KRoomJNI.fetchOwnerInfo();
      fansText.setText(ResourceManager.getInstance().getString(R.string.no_in_show));
      fansText.setCompoundDrawables(null, null, null, null);
      elapsedSeconds = 0;
      endTime = 0;
      handler.removeMessages(1);
    }

    if (singerUserInfo.isVip()) {
      singerNick.setTextColor(getResources().getColor(R.color.red));
    } else {
      singerNick.setTextColor(getResources().getColor(R.color.pure_white));
    }

    singerNick.setText(singerUserInfo.getNick());
    singerNick.setNobleLevel(singerUserInfo.getPropers().getIs_noble(), Integer.valueOf(singerUserInfo.getPropers().getNb_type()));
    ImageLoader.getInstance().displayImage(singerUserInfo.getSmallHeadImg(), singerAvatar, HSingApplication.optionsDefault);

    // The follow button shows only for someone else who is not yet followed.
    if ((singerUserInfo.getUid() != KRoomJNI.getMyUid()) && !FriendManager.getInstance().isFocused(singerUserInfo.getUid())) {
      focusTv.setVisibility(View.VISIBLE);
    } else {
      focusTv.setVisibility(View.GONE);
    }
  }

  @Override protected boolean isCurrentSinger(int uid) {
    // False while no singer info is known.
    return (singerUserInfo != null) && (uid == singerUserInfo.getUid());
  }

  @Override public void updateCharm(int charmRank, long charmValue, boolean isSelf) {
    if (admire != null) {
      // Rank 0 shows "no rank". Ranks above 1000 show the 1000 text with "+", so 1500 reads as
      // 1000+. Any other rank is shown as is.
      if (charmRank == 0) {
        admire.setSubtitle(ResourceManager.getInstance().getString(R.string.no_rank), false, heartIconRes);
      } else if (charmRank > 1000) {
        admire.setSubtitle(
            String.format(Locale.US, ResourceManager.getInstance().getString(R.string.charm_rank), 1000) + "+", false,
            heartIconRes);
      } else {
        admire.setSubtitle(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.charm_rank), charmRank), false,
            heartIconRes);
      }
      // For the local user only the rank subtitle changes.
      if (!isSelf) {
        admire.setTitle(String.valueOf(charmValue), true, heartIconRes);
      }
    }
  }

  @Override public void clearAdmire() {
    if (admire != null) {
      // Resetting shows the owner's total charm as the title and clears the subtitle.
      String admires = String.valueOf(KRoomJNI.fetchOwnerInfo().getPropers().getTotal_charm());
      admire.setTitle(admires, true, heartIconRes);
      admire.setSubtitle(null, false, heartIconRes);
    }
  }

  @Override protected void updateDuration(KMicItem first) {
  }
}
