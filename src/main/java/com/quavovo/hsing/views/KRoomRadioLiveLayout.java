/*
 * Drives the screen of a radio-style live room. It binds its child views once in initViews, then
 * reacts to room protocol messages in handleMessage, which branches on msg.what, and to two
 * EventBus codes in onEvent. The current anchor, the calling user, the live title, the read-only
 * seat flag and the seat member map are kept here and copied into the KRoomHandler singleton. A
 * background thread posts a Runnable every 50 ms that redraws the song countdown from the position
 * onProgress stores. Sound-effect callbacks push volume, pitch and reverb to AgoraImpl and save
 * them in AppPrefs. The setters for the bottom bar, chat input and presenter, and initViews, must
 * run before setKRoom or handleMessage, because both use those fields without null checks; release
 * undoes the registration and stops the thread.
 */
package com.quavovo.hsing.views;

import JNI.pack.KRoomJNI;
import JNI.pack.ProtoInterface;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.RadioLiveCreateActivity;
import com.quavovo.hsing.adapter.CallListAdapter;
import com.quavovo.hsing.adapter.SeatAdapter;
import com.quavovo.hsing.agora.AccompanyPlayer;
import com.quavovo.hsing.agora.AgoraImpl;
import com.quavovo.hsing.agora.SongPlaybackListener;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.listener.EffectListener;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.RadioLiveTag;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.TimeFormatter;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KRoomRadioLiveLayout extends FrameLayout implements View.OnClickListener, EventBus.EventSubscriber,
      SongPlaybackListener, LyricView2.PlaybackClock, EffectListener, SoundEffectView.SoundEffectListener {
   /**
    * Vocal volume, read from the "key_radio_humen_vol" preference in initViews and passed as the
    * second argument of AgoraImpl.setVolume.
    */
   private float humanVolume = 1.0F;
   /**
    * Accompaniment volume, saved under "key_radio_music_vol" and passed as the first argument of
    * AgoraImpl.setVolume.
    */
   private float musicVolume = 1.0F;
   /**
    * Reverb level. It goes through AgoraImpl.toQualityLevel before it reaches the engine and is
    * saved under "key_radio_effect".
    */
   private int effectType = 0;
   private KroomRadioBtLayout btLayout;
   private KRoomRadioChatInputLayout chatInputLayout;
   private CardMuteListener clickListener;
   private KRoomDialogManager dialogManager;
   private RadioCallingView callingView;
   /**
    * Last state given to updateTreasure; -1 hides the treasure layout.
    */
   private int treasureState;
   private TextView errorToast;
   private ImageView startLiveButton;
   private StrokeTextView timeText;
   private ImageView closeButton;
   private ImageView changeKeyButton;
   /**
    * Live title. It is set by event 6902 and by messages 27 and 30, cleared on room exit, and
    * copied into KRoomHandler.setPendingMessage each time. Message 29 reads it back to label the
    * bar.
    */
   private String title;
   private LyricView2 lyricRenderer;
   private View lyricLayout;
   private KRoom room;
   /**
    * User now connected on a call, or null when there is none. Every assignment is followed by
    * KRoomHandler.setHostInfo, so the handler always has the same value.
    */
   private KRoomUserInfo callingUser;
   /**
    * Song position in milliseconds. onProgress writes it, loadSong resets it to 0, and the lyric
    * renderer and countdown read it through getMillisecond.
    */
   private int elapsedMs;
   /**
    * Loop flag of the lyric thread. It is volatile because the UI thread clears it while the
    * worker thread reads and sets it.
    */
   private volatile boolean running;
   /**
    * Current countdown thread. It is volatile so that a worker can compare itself with the latest
    * one after a restart.
    */
   private volatile Thread lyricThread;
   /**
    * Guard that makes initViews run its body only once, so events are registered once and views
    * are bound once.
    */
   private boolean initialized;
   /**
    * Uid-to-user map of people on seats. It is recreated only when seat mode starts (messages 27
    * and 47 with mode 1) and is shared with KRoomHandler.setMemberMap.
    */
   private HashMap<Integer, KRoomUserInfo> memberMap;
   /**
    * Current live anchor, or null when no one is live. Comparing its uid with KRoomJNI.getMyUid()
    * is how most message branches decide whether this user is hosting.
    */
   private KRoomUserInfo anchorInfo;
   private SeatAdapter seatAdapter;
   private RecyclerView seatRecycler;
   private LyricViewLive lyricView;
   private TextView bgmText;
   /**
    * Song length in milliseconds, taken from Song.SongTime. updateCountdown subtracts the elapsed
    * time from it.
    */
   private int countdownMs;
   private TreasureLayout treasureLayout;
   private float pitch = 0.0F;
   private KRoomBannerLayout bannerLayout;
   /**
    * Runs on the UI thread each time the lyric thread posts it. It narrows the long clock value to
    * int before updating the countdown.
    */
   private Runnable lyricTick = new Runnable() {
      @Override
      public void run() {
         KRoomRadioLiveLayout.this.updateCountdown((int) KRoomRadioLiveLayout.this.getMillisecond());
      }
   };

   /**
    * Constructor used for XML inflation. The view holds nothing usable until initViews binds the
    * children.
    */
   public KRoomRadioLiveLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Switches to lyric/call mode. It hides the seat grid, re-anchors the chat list below the lyric
    * area and gives the gift layer a smaller margin than seat mode does.
    */
   private void showLyricLayout() {
      this.seatRecycler.setVisibility(View.GONE);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.findViewById(R.id.listview).getLayoutParams();
      // Rule 3 is RelativeLayout's BELOW verb. addRule replaces the earlier anchor for that verb,
      // so the two layout methods only swap which view the list sits under.
      layoutParams.addRule(3, R.id.lyric_layout);
      this.findViewById(R.id.listview).requestLayout();
      this.chatInputLayout.setRadioMode(false);
      this.btLayout.setShowGiftMargin(208.67F);
      // The lyric area is only brought back when showSeatLayout had hidden it as INVISIBLE. A GONE
      // area, meaning no song is loaded, stays GONE.
      if(this.lyricLayout.getVisibility() == View.INVISIBLE) {
         this.lyricLayout.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Starts RadioLiveCreateActivity with type 1 and the current room id. setKRoom must have run
    * first, because room is dereferenced here.
    */
   private void openCreateRadio() {
      Intent intent = new Intent(this.getContext(), RadioLiveCreateActivity.class);
      intent.putExtra("extra_type", 1);
      intent.putExtra("extra_rid", this.room.getRid());
      ActivityNavigator.startActivitySafely(this.getContext(), intent);
   }

   /**
    * Switches to seat mode. It shows the four-column seat grid, puts the chat list below it and
    * uses the larger gift margin.
    */
   private void showSeatLayout() {
      this.seatRecycler.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.findViewById(R.id.listview).getLayoutParams();
      layoutParams.addRule(3, R.id.radio_seat);
      this.findViewById(R.id.listview).requestLayout();
      this.chatInputLayout.setRadioMode(true);
      this.btLayout.setShowGiftMargin(270.0F);
      // VISIBLE becomes INVISIBLE, which records that lyrics were showing so showLyricLayout can
      // restore them. Any other state becomes GONE.
      if(this.lyricLayout.getVisibility() == View.VISIBLE) {
         this.lyricLayout.setVisibility(View.INVISIBLE);
      } else {
         this.lyricLayout.setVisibility(View.GONE);
      }

   }

   /**
    * Shows the start-live button only when the user's own room_anchor property is 1. INVISIBLE
    * rather than GONE keeps its space in the layout.
    */
   private void updateStartButton() {
      KRoomUserInfo info = KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid());
      int roomAnchor = info.getPropers().getRoom_anchor();
      if(roomAnchor == 1) {
         this.startLiveButton.setVisibility(View.VISIBLE);
      } else {
         this.startLiveButton.setVisibility(View.INVISIBLE);
      }

   }

   /**
    * Does the one-time setup. It subscribes to events 6902 and 10104, binds and configures the
    * child views, and restores the saved volumes and effect before applying the volumes to the
    * engine.
    */
   public void initViews() {
      if(!this.initialized) {
         this.initialized = true;
         EventBus.getInstance()
               .register(this, new int[]{6902, 10104});
         LinearLayout bannerTop = (LinearLayout) this.findViewById(R.id.ll_banner_top);
         this.callingView = (RadioCallingView) this.findViewById(R.id.radio_calling_view);
         this.startLiveButton = (ImageView) this.findViewById(R.id.start_radio_live);
         this.startLiveButton.setOnClickListener(this);
         this.lyricLayout = this.findViewById(R.id.lyric_layout);
         this.lyricLayout.setVisibility(View.GONE);
         this.lyricView = (LyricViewLive) this.findViewById(R.id.radio_live_lrc);
         this.lyricRenderer = this.lyricView.getDrawer();
         // The renderer takes its playback time from getMillisecond, so lyric highlighting follows
         // elapsedMs.
         this.lyricRenderer.setClock(this);
         this.lyricRenderer.setScrollEnabled(true);
         this.lyricRenderer.setCenterMode(true);
         this.lyricRenderer.setHighlightColor(-590001);
         this.bgmText = (TextView) this.findViewById(R.id.radio_live_lrc_bgm);
         this.timeText = (StrokeTextView) this.findViewById(R.id.kroom_time);
         this.timeText.setStrokeColor(this.getResources().getColor(R.color.black33));
         this.timeText.setStrokeWidth(ScreenUtils.dipToPx(1.8F));
         this.closeButton = (ImageView) this.findViewById(R.id.kroom_close);
         this.closeButton.setOnClickListener(this);
         this.changeKeyButton = (ImageView) this.findViewById(R.id.change_key);
         this.changeKeyButton.setOnClickListener(this);
         this.errorToast = (TextView) this.findViewById(R.id.radio_error_toast);
         this.seatAdapter = new SeatAdapter(this.getContext());
         this.seatAdapter.setSeatClickListener(this);
         this.seatRecycler = (RecyclerView) this.findViewById(R.id.radio_seat);
         // With four columns, adapter positions 0 to 3 make the first row. The decoration below
         // depends on this.
         GridLayoutManager recyclerView = new GridLayoutManager(this.getContext(), 4);
         this.seatRecycler.setLayoutManager(recyclerView);
         this.seatRecycler.setAdapter(this.seatAdapter);
         // Removing the item animator applies seat changes, such as frequent volume updates,
         // without the default change animations.
         this.seatRecycler.setItemAnimator(null);
         this.seatRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
               super.getItemOffsets(outRect, view, parent, state);
               int position = parent.getChildAdapterPosition(view);
               // Seats below the first row of four get a top gap
               if(position > 3) {
                  // For example, position 4 opens the second row and gets an 11.3 dp gap, while
                  // positions 0 to 3 get none.
                  outRect.top = ScreenUtils.dipToPx(11.3F);
               }

            }
         });
         Bitmap bitmap = BitmapUtils.decodeSampledBitmap(this.getResources(), R.drawable.voice_background_kroom, null, null);
         final View contentLayout = this.findViewById(R.id.kroom_radio_live_content_layout);
         contentLayout.setBackground(new BitmapDrawable(this.getResources(), bitmap));
         // Waits for a layout pass in which this view has a real height, then fixes the content
         // layout to that height. The listener only removes itself after a non-zero height;
         // removing it earlier would leave the height unset.
         contentLayout.getViewTreeObserver()
               .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                  public void onGlobalLayout() {
                     int height = KRoomRadioLiveLayout.this.getHeight();
                     if(height != 0) {
                        contentLayout.getViewTreeObserver()
                              .removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                        layoutParams.height = height;
                        contentLayout.setLayoutParams(layoutParams);
                     }
                  }
               });
         this.bannerLayout = (KRoomBannerLayout) this.findViewById(R.id.banner_layout);
         this.treasureLayout = (TreasureLayout) this.findViewById(R.id.radio_treasure);
         this.treasureLayout.setOnClickListener(this);
         // The defaults of 1.0 for the volumes and 0 for the effect are used when nothing has been
         // saved. They match the values onReset writes.
         this.humanVolume = AppPrefs.getInstance()
               .getFloat("key_radio_humen_vol", 1.0F);
         this.musicVolume = AppPrefs.getInstance()
               .getFloat("key_radio_music_vol", 1.0F);
         this.effectType = AppPrefs.getInstance()
               .getInt("key_radio_effect", 0);
         // Only the volumes are applied here. The saved effect level is loaded into effectType but
         // is not sent to AgoraImpl until it changes or is reset.
         AgoraImpl.setVolume(this.musicVolume, this.humanVolume);
      }

   }

   /**
    * Tears down what initViews and the playback set up: the EventBus subscription, the countdown
    * thread, the calling view, the banner and the treasure layout. The banner and treasure are
    * null-checked.
    */
   public void release() {
      EventBus.getInstance()
            .unregister(this);
      this.stopLyricThread();
      this.hideCallingView();
      if(this.bannerLayout != null) {
         this.bannerLayout.destroy();
      }

      if(this.treasureLayout != null) {
         this.treasureLayout.release();
      }

   }

   /**
    * Opens the creation screen directly, without the anchor, permission and live-type checks that
    * a tap on the start button makes.
    */
   public void startLive() {
      this.openCreateRadio();
   }

   /**
    * Shows the guide popup only to the room owner, only while the "is_show_guide_radio_live" flag
    * is still true, and only when an activity is available. The flag is then set to false, so the
    * guide appears once.
    */
   public void showGuide() {
      if(this.btLayout != null) {
         this.btLayout.showGuide();
      }

      if(KRoomJNI.fetchOwnerInfo()
            .getUid() == KRoomJNI.getMyUid() && AppPrefs.getInstance()
            .getBoolean("is_show_guide_radio_live", true) && this.dialogManager.getCurrentActivity() != null) {
         // The vertical offset is 128 dp plus the start button's height, which places the popup in
         // relation to that button.
         PopupDialogManager.getInstance()
               .showDialog(this.dialogManager.getCurrentActivity(), 8388693, ScreenUtils.dipToPx(36.3F), ScreenUtils.dipToPx(128.0F) + this.startLiveButton.getHeight(), 7, R.string.guide_radio_live);
         AppPrefs.getInstance()
               .putBoolean2("is_show_guide_radio_live", false);
      }

   }

   /**
    * PlaybackClock implementation. It returns the last position reported to onProgress, or 0 after
    * loadSong resets it.
    */
   @Override
   public long getMillisecond() {
      return (long) this.elapsedMs;
   }

   /**
    * Shows the "long press to talk" tip just above the chat input, offset by its height. Message
    * 48 calls it after a seat application succeeds.
    */
   public void showMicTip() {
      if(this.dialogManager.getCurrentActivity() != null) {
         PopupDialogManager.getInstance()
               .showDialog(this.dialogManager.getCurrentActivity(), 81, 0, this.chatInputLayout.getHeight(), 3, ResourceManager.getInstance()
                     .getString(R.string.long_pressed_talk));
      }

   }

   // Posts a countdown refresh to the UI thread every 50 ms until stopped
   public void startLyricThread() {
      // Stops any earlier ticker first. Its interrupt ends that thread's loop even though the new
      // thread sets running back to true.
      this.stopLyricThread();
      this.lyricThread = new Thread(new Runnable() {
         @Override
         public void run() {
            // The flag is set inside the worker, so a stop that lands before the thread starts is
            // overwritten once it runs.
            KRoomRadioLiveLayout.this.running = true;

            while(KRoomRadioLiveLayout.this.running && !Thread.currentThread()
                  .isInterrupted()) {
               try {
                  // The actual update is posted to the view's UI thread, because updateCountdown
                  // changes TextViews and invalidates the lyric view.
                  KRoomRadioLiveLayout.this.post(KRoomRadioLiveLayout.this.lyricTick);
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
                  // Only the current thread clears running. An old thread interrupted during a
                  // restart therefore cannot stop its replacement.
                  if(KRoomRadioLiveLayout.this.lyricThread == Thread.currentThread()) {
                     KRoomRadioLiveLayout.this.running = false;
                  }
                  // Sets the interrupt status again, since catching the exception cleared it. The
                  // while condition then ends the loop.
                  Thread.currentThread()
                        .interrupt();
               }
            }

         }
      });
      this.lyricThread.setName("liveLyricThread");
      this.lyricThread.start();
   }

   /**
    * Clears the flag and interrupts the thread, which wakes it from its 50 ms sleep at once. The
    * field keeps its reference, and the method does not wait for the thread to finish.
    */
   public void stopLyricThread() {
      this.running = false;
      if(this.lyricThread != null) {
         this.lyricThread.interrupt();
      }

   }

   /**
    * Leaves the live state locally without a protocol message, so no end dialog or live result is
    * shown.
    */
   public void exitRoom() {
      this.handleRoomExit(null);
   }

   /**
    * Routes clicks by view id. These include this view's own buttons, the seat portraits from
    * SeatAdapter and the treasure layout.
    */
   @Override
   public void onClick(View v) {
      final KRoomInfo kRoomInfo;
      switch (v.getId()) {
         case R.id.change_key:
            this.dialogManager.showSoundEffectPanel(this, this, this.humanVolume, this.musicVolume, this.effectType);
            break;
         case R.id.item_radio_seat_portrait:
            // The seat tag holds the seated user's uid, and 0 marks an empty seat. Tapping an
            // empty seat starts the mic flow, but only for a user who is not already in memberMap.
            int phoneState = ((Integer) v.getTag());
            if(phoneState == 0) {
               if(!this.memberMap.containsKey(KRoomJNI.getMyUid())) {
                  this.chatInputLayout.onMicClick();
               }

               return;
            }

            KRoomUserInfo user_clicker2 = KRoomJNI.fetchKRoomUserInfo(phoneState);
            // The live anchor gets card type 1 for any seat, a user tapping their own seat gets
            // type 2, and every other tap goes to clickListener.
            if(this.anchorInfo != null && this.anchorInfo.getUid() == KRoomJNI.getMyUid()) {
               this.dialogManager.showUserCard(1, user_clicker2, this.clickListener);
            } else if(phoneState == KRoomJNI.getMyUid()) {
               this.dialogManager.showUserCard(2, user_clicker2, this.clickListener);
            } else {
               this.clickListener.onAction(R.id.item_radio_seat_portrait, user_clicker2);
            }
            break;
         case R.id.kroom_close:
            // Unloading the song first hides the lyrics, closes the effect panel and stops the
            // countdown thread before the room closes.
            this.loadSong(null);
            this.dialogManager.closeRoom();
            AccompanyPlayer.getInstance()
                  .stop();
            break;
         case R.id.radio_treasure:
            // A null treasure info opens the box at once. Otherwise index 0 must be positive for
            // boxes to remain and index 1 is a wait time; a positive wait shows a toast, and zero
            // or less opens the box.
            final int[] total_box_size_clicker1 = this.treasureLayout.getTreasureInfo();
            if(total_box_size_clicker1 == null) {
               KRoomJNI.openBox();
            } else if(total_box_size_clicker1[0] > 0) {
               if(total_box_size_clicker1[1] > 0) {
                  // Index 1 goes to the same splitMinutes helper that updateCountdown feeds with
                  // seconds, and the two parts are joined with ":".
                  String[] kRoomUserInfo = TimeFormatter.splitMinutes(total_box_size_clicker1[1]);
                  ToastUtils.showText(this.getContext(), String.format(ResourceManager.getInstance()
                        .getString(R.string.get_treasure_after_time), new Object[]{kRoomUserInfo[0] + ":" + kRoomUserInfo[1]}));
               } else {
                  KRoomJNI.openBox();
               }
            } else {
               ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                     .getString(R.string.get_treasure_over));
            }
            break;
         case R.id.start_radio_live:
            // While another user is the live anchor, the button only shows a toast saying someone
            // is already live.
            if (this.anchorInfo != null && this.anchorInfo.getUid() != KRoomJNI.getMyUid()) {
               ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.anchor_is_living));
               return;
            }

            // A result other than 0 (PERMISSION_GRANTED) only requests RECORD_AUDIO with request
            // code 10. Nothing is created on that tap.
            if(ContextCompat.checkSelfPermission(this.dialogManager.getCurrentActivity(), "android.permission.RECORD_AUDIO") != 0) {
               String[] kRoomInfo1 = new String[]{"android.permission.RECORD_AUDIO"};
               ActivityCompat.requestPermissions(this.dialogManager.getCurrentActivity(), kRoomInfo1, 10);
            } else {
               kRoomInfo = KRoomJNI.fetchKRoomInfo();
               // In a room with live_type 5, only the room owner may create a live; other users
               // get the live-type tip.
               if(kRoomInfo.getPropers().getLive_type() == 5 && kRoomInfo.getOwner() != KRoomJNI.getMyUid()) {
                  this.dialogManager.showLiveTypeTip();
               } else {
                  this.openCreateRadio();
               }
            }
            break;
      }

   }

   @Override
   protected void onFinishInflate() {
      // No binding happens here. Views are looked up in initViews, which the owner must call.
      super.onFinishInflate();
   }

   public void setBtLayout(KroomRadioBtLayout btLayout) {
      this.btLayout = btLayout;
   }

   public void setChatInputLayout(KRoomRadioChatInputLayout chatInputLayout) {
      this.chatInputLayout = chatInputLayout;
      // Hands this view to the chat input as its callback, so the chat input can call this view's
      // listener methods.
      this.chatInputLayout.setAgoraCallback(this);
   }

   public void setIKRoomSubViewOnClickListener(CardMuteListener clickListener) {
      this.clickListener = clickListener;
   }

   /**
    * Binds the room and resets the shared handler: no owner, no pending title and no read-only
    * mode. It uses errorToast, so initViews must have run first.
    */
   public void setKRoom(KRoom room) {
      this.room = room;
      this.updateStartButton();
      this.errorToast.setVisibility(View.GONE);
      KRoomHandler.getInstance()
            .setOwnerInfo(null);
      KRoomHandler.getInstance()
            .setPendingMessage(null);
      KRoomHandler.getInstance()
            .setReadOnly(false);
   }

   public void setPresenter(KRoomDialogManager presenter) {
      this.dialogManager = presenter;
   }

   /**
    * Resets all live state after a live ends. With a message, it also tells the user how the live
    * ended.
    */
   private void handleRoomExit(final Message msg) {
      // The value is a flag, not a uid. It is 1 when this user was the anchor. It and the anchor
      // copy must be taken before anchorInfo is cleared, because the end dialogs below use them.
      final int uid = (this.anchorInfo != null && this.anchorInfo.getUid() == KRoomJNI.getMyUid()) ? 1 : 0;
      final KRoomUserInfo anchor = this.anchorInfo;
      this.anchorInfo = null;
      this.title = null;
      if(this.memberMap != null) {
         this.memberMap.clear();
      }

      // Passes the fields just cleared, so the handler's owner, title and host become null.
      KRoomHandler.getInstance()
            .setOwnerInfo(this.anchorInfo);
      KRoomHandler.getInstance()
            .setPendingMessage(this.title);
      KRoomHandler.getInstance()
            .setReadOnly(false);
      KRoomHandler.getInstance()
            .setMemberMap(null);
      this.btLayout.setTopic("");
      this.btLayout.setAnchorState(false, 0);
      this.updateStartButton();
      this.chatInputLayout.showHostButtons();
      EventBus.EventMessage event = new EventBus.EventMessage(6905);
      EventBus.getInstance()
            .post(event);
      // Resets the static call state on CallListAdapter so that call list rows no longer show an
      // active call.
      CallListAdapter.callingState = 0;
      this.chatInputLayout.bindViews();
      this.chatInputLayout.updateMicButton();
      // Goes back to lyric mode. Since loadSong(null) then sets the lyric area to GONE, the screen
      // ends with neither seats nor lyrics visible.
      this.showLyricLayout();
      this.hideCallingView();
      this.seatAdapter.clearSeats();
      this.callingUser = null;
      KRoomHandler.getInstance()
            .setHostInfo(this.callingUser);
      ArrayList<KRoomUserInfo> list = new ArrayList<KRoomUserInfo>();
      this.chatInputLayout.setUserList(list);
      this.errorToast.setVisibility(View.GONE);
      this.loadSong(null);
      // The message bundle has "opinfo" (who ended the live), "time" and "roomId", while arg1 and
      // arg2 are passed on to the result screen.
      if(msg != null) {
         Bundle bundle = (Bundle) msg.obj;
         final KRoomUserInfo opinfo = (KRoomUserInfo) bundle.getSerializable("opinfo");
         final int time = bundle.getInt("time");
         int roomId = bundle.getInt("roomId");
         if(uid != 0) {
            if(opinfo.getUid() != KRoomJNI.getMyUid()) {
               // The text depends on the user's own room_anchor property. A value of 1 gives
               // live_finished_by_owner; anything else gives live_finished_and_delete_anchor.
               int msgRes = KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid()).getPropers().getRoom_anchor() == 1 ? R.string.live_finished_by_owner : R.string.live_finished_and_delete_anchor;
               ConfirmDialog confirmDialog = this.showConfirmDialog(msgRes);
               // When another user ended this user's live, the result screen opens only after the
               // notice is dismissed. When the anchor ended it, the result opens at once, and
               // non-anchors get showLiveEnd with the room id.
               confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialogInterface) {
                     dialogInterface.dismiss();
                     KRoomRadioLiveLayout.this.dialogManager.showLiveResult(anchor, time, msg.arg1, msg.arg2);
                  }
               });
               confirmDialog.show();
            } else {
               this.dialogManager.showLiveResult(anchor, time, msg.arg1, msg.arg2);
            }
         } else {
            this.dialogManager.showLiveEnd(anchor, roomId);
         }
      }

   }

   public void hideCallingView() {
      this.callingView.hide();
   }

   /**
    * An elapsed time of 0 skips the update, which keeps the countdown still between loadSong's
    * reset and the first progress report.
    */
   public void updateCountdown(int elapsed) {
      if(elapsed != 0) {
         int countdownMs = this.countdownMs;
         String[] data;
         // Remaining time is countdownMs minus elapsed in milliseconds, so it is shown as hours
         // only above exactly one hour. For example, 240000 minus 60000 gives 180000 ms, and 180
         // seconds goes to splitMinutes.
         if(countdownMs - elapsed > 3600000) {
            data = TimeFormatter.splitHours((countdownMs - elapsed) / 1000);
            this.timeText.setText(data[0] + ":" + data[1] + ":" + data[2]);
         } else if(countdownMs - elapsed > 0) {
            data = TimeFormatter.splitMinutes((countdownMs - elapsed) / 1000);
            this.timeText.setText(data[0] + ":" + data[1]);
         } else {
            this.timeText.setText("00:00");
         }

         // Redrawing the lyric view lets the renderer read the new clock value each tick.
         this.lyricView.invalidate();
      }
   }

   public void showCallingView(KRoomUserInfo userInfo, int times) {
      this.callingView.show(userInfo, times);
   }

   /**
    * State -1 hides the treasure as INVISIBLE, keeping its space. Any other state shows it and
    * passes the counts on.
    */
   public void updateTreasure(int state, int totalSize) {
      this.treasureState = state;
      if(this.treasureState == -1) {
         this.treasureLayout.setVisibility(View.INVISIBLE);
      } else {
         if(this.treasureLayout.getVisibility() != View.VISIBLE) {
            this.treasureLayout.setVisibility(View.VISIBLE);
         }

         this.treasureLayout.updateTreasure(state, totalSize);
      }

   }

   @Override
   public void onEvent(EventBus.EventMessage msg) {
      // Event 10104 refreshes the VIP state. Event 6902 carries a RadioLiveTag in data and the
      // title in extra.
      switch(msg.code) {
         case 10104:
            boolean vip = UserInfoManager.getInstance()
                  .getCurrentUser()
                  .isVip();
            this.dialogManager.updateVipState(vip);
            break;
         case 6902:
            RadioLiveTag label = (RadioLiveTag) msg.data;
            String liveTitle = (String) msg.extra;
            // The title is stored before createLive, because message 29 later labels the bar with
            // this.title.
            this.title = liveTitle;
            KRoomHandler.getInstance()
                  .setPendingMessage(liveTitle);
            KRoomJNI.createLive(label.mId, label.mName, liveTitle);
      }

   }

   /**
    * Applies one room message, chosen by msg.what. Each case casts msg.obj to its own type, such
    * as a Bundle, an Integer or an array, so a sender must match the code's expected payload. It
    * touches views, so it must run on the UI thread.
    */
   public void handleMessage(Message msg) {
      boolean status;
      ArrayList userList;
      final KRoomUserInfo uinfo;
      switch(msg.what) {
         case 13:
            // Gift bundle keys are "gift", "num", "from" and "to". A combo count of -1 is passed
            // because the bundle carries none.
            Bundle giftBundle = (Bundle) msg.obj;
            GiftBean gift = (GiftBean) giftBundle.getSerializable("gift");
            int giftNum = giftBundle.getInt("num");
            KRoomUserInfo giftFrom = (KRoomUserInfo) giftBundle.getSerializable("from");
            KRoomUserInfo giftTo = (KRoomUserInfo) giftBundle.getSerializable("to");
            this.showGift(gift, giftNum, giftFrom, giftTo, -1);
            break;
         case 22:
            Bundle callBundle = (Bundle) msg.obj;
            uinfo = (KRoomUserInfo) callBundle.getSerializable("uinfo");
            String callReason = callBundle.getString("reason");
            // When arg1 is 1 the call was accepted: the caller is recorded, the input goes to
            // calling state 2 and the calling view starts at time 0. Otherwise the input is reset
            // and the reason is shown.
            if(msg.arg1 == 1) {
               this.callingUser = uinfo;
               KRoomHandler.getInstance()
                     .setHostInfo(this.callingUser);
               this.chatInputLayout.setCallingState(2);
               this.showCallingView(uinfo, 0);
            } else {
               this.chatInputLayout.bindViews();
               ToastUtils.showText(this.getContext(), callReason);
            }

            this.chatInputLayout.updateMicButton();
            break;
         case 23:
            // The Integer payload is narrowed to a short code. 410 empties the request list, 406
            // resets the input and reports a failed call, 404 leaves the channel and ends the
            // live, and any other code shows a timeout toast.
            short resultCode = (short) ((Integer) msg.obj).intValue();
            ArrayList emptyList;
            if(resultCode == 410) {
               emptyList = new ArrayList();
               this.chatInputLayout.setUserList(emptyList);
            } else if(resultCode == 406) {
               this.chatInputLayout.bindViews();
               this.chatInputLayout.updateMicButton();
               ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                     .getString(R.string.call_fail));
            } else if(resultCode == 404) {
               AgoraImpl.getInstance()
                     .stopChannel();
               KRoomJNI.finishLive();
            } else {
               ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                     .getString(R.string.op_out_time));
            }
            break;
         case 24:
            Bundle hangupBundle = (Bundle) msg.obj;
            final int hangupArg1 = msg.arg1;
            final KRoomUserInfo from = (KRoomUserInfo) hangupBundle.getSerializable("fromUinfo");
            final KRoomUserInfo to = (KRoomUserInfo) hangupBundle.getSerializable("toUinfo");
            // Hang-up handling depends on whether the anchor sent it. A target uid of 0 from the
            // anchor resets this user's own request or call, with a toast chosen by calling state
            // 1 (waiting) or 2 (connected).
            if(this.anchorInfo != null && this.anchorInfo.getUid() == from.getUid()) {
               if(to.getUid() == 0) {
                  if(this.chatInputLayout.getCallingState() == 1) {
                     ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                           .getString(R.string.other_hangup_req));
                  } else if(this.chatInputLayout.getCallingState() == 2) {
                     ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                           .getString(R.string.other_hangup));
                  }

                  this.chatInputLayout.bindViews();
                  this.chatInputLayout.updateMicButton();
                  this.hideCallingView();
                  this.callingUser = null;
                  KRoomHandler.getInstance()
                        .setHostInfo(this.callingUser);
               } else {
                  // The anchor hung up on one user. That user resets their input, and the calling
                  // view closes only for viewers whose current caller is that user.
                  if(KRoomJNI.getMyUid() == to.getUid()) {
                     this.chatInputLayout.bindViews();
                     this.chatInputLayout.updateMicButton();
                     ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                           .getString(R.string.other_hangup));
                  }

                  if(this.callingUser != null && this.callingUser.getUid() == to.getUid()) {
                     this.hideCallingView();
                     this.callingUser = null;
                     KRoomHandler.getInstance()
                           .setHostInfo(this.callingUser);
                  }
               }
            } else {
               // A non-anchor hung up. The anchor drops them from the request list, and anyone
               // whose current caller is that user clears the call, including the static
               // CallListAdapter state.
               if(this.anchorInfo != null && this.anchorInfo.getUid() == KRoomJNI.getMyUid()) {
                  this.chatInputLayout.removeUser(from.getUid());
                  if(this.callingUser != null && this.callingUser.getUid() == from.getUid()) {
                     ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                           .getString(R.string.other_hangup));
                  }
               }

               if(this.callingUser != null && this.callingUser.getUid() == from.getUid()) {
                  CallListAdapter.callingState = 0;
                  this.hideCallingView();
                  this.callingUser = null;
                  KRoomHandler.getInstance()
                        .setHostInfo(this.callingUser);
               }
            }

            this.chatInputLayout.updateConnectText();
            break;
         case 25:
            // Replaces the whole request list with the payload.
            userList = (ArrayList) msg.obj;
            this.chatInputLayout.setUserList(userList);
            break;
         case 26:
            // A caller was connected. The calling view starts at time 0, as in an accepted message
            // 22.
            this.callingUser = (KRoomUserInfo) msg.obj;
            KRoomHandler.getInstance()
                  .setHostInfo(this.callingUser);
            this.showCallingView(this.callingUser, 0);
            break;
         case 27:
            // Live snapshot. The bundle carries "ainfo" (which may be null), "title", "list" and
            // "mode"; mode 1 sets read-only, which this class treats as seat mode.
            Bundle liveBundle = (Bundle) msg.obj;
            this.anchorInfo = (KRoomUserInfo) liveBundle.getSerializable("ainfo");
            KRoomHandler.getInstance()
                  .setOwnerInfo(this.anchorInfo);
            this.title = liveBundle.getString("title");
            KRoomHandler.getInstance()
                  .setPendingMessage(this.title);
            userList = (ArrayList) liveBundle.getSerializable("list");
            int mode = liveBundle.getInt("mode", 0);
            KRoomHandler.getInstance()
                  .setReadOnly(mode == 1);
            this.btLayout.setTopic(this.title);
            if(this.anchorInfo != null) {
               this.btLayout.setAnchorState(true, this.anchorInfo.getUid());
            } else {
               this.btLayout.setAnchorState(false, 0);
            }

            if(KRoomHandler.getInstance()
                  .isReadOnly()) {
               // Seat mode gets a fresh member map, shared with the handler, and every user in the
               // list is placed on a seat.
               this.memberMap = new HashMap();
               KRoomHandler.getInstance()
                     .setMemberMap(this.memberMap);
               this.showSeatLayout();
               if(userList != null && !userList.isEmpty()) {
                  Iterator iterator = userList.iterator();

                  while(iterator.hasNext()) {
                     KRoomUserInfo member = (KRoomUserInfo) iterator.next();
                     this.memberMap.put(member.getUid(), member);
                     this.seatAdapter.setUserAtSeat(member);
                  }
               }
            } else if(userList != null && !userList.isEmpty()) {
               // In call mode the first list entry is taken as the current caller, and its
               // getMic_timelong value is the calling view's time argument.
               this.callingUser = (KRoomUserInfo) userList.get(0);
               KRoomHandler.getInstance()
                     .setHostInfo(this.callingUser);
               this.showCallingView(this.callingUser, this.callingUser.getPropers()
                     .getMic_timelong());
            }
            break;
         case 28:
            // Adds one user to the chat input's request list.
            this.chatInputLayout.addUser((KRoomUserInfo) msg.obj);
            break;
         case 29:
            JSONObject liveJson = (JSONObject) msg.obj;
            // If "timelong" is missing or not a number, the exception is logged and the end time
            // stays 0.
            long timeLong = 0L;

            try {
               timeLong = liveJson.getLong("timelong");
               liveJson.getInt("total_charm");
            } catch (JSONException e) {
               e.printStackTrace();
            }

            // This user's own live has started. They become the anchor, the start button is hidden
            // and the host controls appear.
            this.anchorInfo = KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid());
            KRoomHandler.getInstance()
                  .setOwnerInfo(this.anchorInfo);
            this.btLayout.setTopic(this.title);
            this.btLayout.setEndTime(timeLong);
            this.btLayout.setAnchorState(true, KRoomJNI.getMyUid());
            this.startLiveButton.setVisibility(View.INVISIBLE);
            this.chatInputLayout.showHostControls();
            break;
         case 30:
            Bundle anchorBundle = (Bundle) msg.obj;
            // Another anchor went live. Unlike message 27, "ainfo" must be present, because its
            // uid is read without a null check.
            this.anchorInfo = (KRoomUserInfo) anchorBundle.getSerializable("ainfo");
            KRoomHandler.getInstance()
                  .setOwnerInfo(this.anchorInfo);
            this.title = anchorBundle.getString("title");
            KRoomHandler.getInstance()
                  .setPendingMessage(this.title);
            this.btLayout.setTopic(this.title);
            this.btLayout.setAnchorState(true, this.anchorInfo.getUid());
            break;
         case 31:
            this.handleRoomExit(msg);
            break;
         case 32:
            // Passes the payload on to EventBus subscribers as event 6903.
            EventBus.EventMessage liveEvent = new EventBus.EventMessage(6903);
            liveEvent.data = msg.obj;
            EventBus.getInstance()
                  .post(liveEvent);
            break;
         case 33:
            Bundle anchorOpBundle = (Bundle) msg.obj;
            int opcode = anchorOpBundle.getInt("opcode");
            KRoomUserInfo operator = (KRoomUserInfo) anchorOpBundle.getSerializable("opuinfo");
            KRoomUserInfo anchor = (KRoomUserInfo) anchorOpBundle.getSerializable("ainfo");
            // Event 6904 goes to subscribers for every anchor change, with the opcode in arg and
            // the affected user in data. The local reaction comes after.
            EventBus.EventMessage anchorEvent = new EventBus.EventMessage(6904);
            anchorEvent.arg = opcode;
            anchorEvent.data = anchor;
            EventBus.getInstance()
                  .post(anchorEvent);
            if(operator.getUid() == KRoomJNI.getMyUid()) {
               // Opcode 1 means the anchor role was granted. The operator then sends the new
               // anchor a type-35 text message with the room name and id, formatted with
               // Locale.US.
               if(opcode == 1) {
                  ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                        .getString(R.string.add_anchor_success));
                  KRoomInfo roomInfo = KRoomJNI.fetchKRoomInfo();
                  String anchorMsg = String.format(Locale.US, ResourceManager.getInstance()
                        .getString(R.string.set_anchor_msg), new Object[]{roomInfo.getName(), Integer.valueOf(roomInfo.getRoomId())});
                  ProtoInterface.getInstance()
                        .getConfig()
                        .sendTextMessage(0, 0, anchor.getUid(), 35, anchorMsg, 0L, operator.getNick(), anchor.getNick(), new JSONObject());
               } else {
                  ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                        .getString(R.string.remove_anchor_success));
               }
            } else if(anchor.getUid() == KRoomJNI.getMyUid()) {
               // The target of a removal loses the start button. The notice dialog only appears
               // when the target is not the live anchor at that moment.
               if(opcode == 1) {
                  this.startLiveButton.setVisibility(View.VISIBLE);
               } else {
                  this.startLiveButton.setVisibility(View.INVISIBLE);
                  if(this.anchorInfo == null || this.anchorInfo.getUid() != KRoomJNI.getMyUid()) {
                     this.showConfirmDialog(R.string.live_finished_and_delete_anchor);
                  }
               }
            }
            break;
         case 34:
            this.errorToast.setVisibility(View.VISIBLE);
            this.errorToast.setText(ResourceManager.getInstance()
                  .getString(R.string.agora_net_error));
            // Only the live anchor broadcasts its network failure, as notify code 2; message 36
            // shows it on other devices.
            if(this.anchorInfo != null && this.anchorInfo.getUid() == KRoomJNI.getMyUid()) {
               KRoomJNI.sendNotify(0, 2);
            }
            break;
         case 35:
            Bundle joinBundle = (Bundle) msg.obj;
            status = joinBundle.getBoolean("isRejoin");
            boolean isFirst = joinBundle.getBoolean("isFirst");
            this.errorToast.setVisibility(View.GONE);
            // A recovered anchor sends code 3 after a rejoin or any later join, but not on the
            // first plain join. For example, isFirst true with isRejoin false sends nothing.
            if(this.anchorInfo != null && this.anchorInfo.getUid() == KRoomJNI.getMyUid() && (status || !isFirst)) {
               KRoomJNI.sendNotify(0, 3);
            }
            break;
         case 36:
            Bundle notifyBundle = (Bundle) msg.obj;
            int notifyCode = notifyBundle.getInt("opcode");
            KRoomUserInfo notifyFrom = (KRoomUserInfo) notifyBundle.getSerializable("fromUinfo");
            // Notices this user sent are ignored here. Code 2 shows the remote network warning and
            // code 3 clears it, which matches what messages 34 and 35 send.
            if(notifyFrom.getUid() != KRoomJNI.getMyUid()) {
               if(notifyCode == 2) {
                  this.errorToast.setVisibility(View.VISIBLE);
                  this.errorToast.setText(ResourceManager.getInstance()
                        .getString(R.string.agora_net_error2));
               } else if(notifyCode == 3) {
                  this.errorToast.setVisibility(View.GONE);
               }
            }
            break;
         case 44:
            // arg1 is the uid whose mic changed and arg2 is its state, 1 for on and 0 for off. The
            // affected user gains or loses the speaking function, and the anchor gets a toast for
            // every change.
            int micUid = msg.arg1;
            int micState = msg.arg2;
            if(micUid == KRoomJNI.getMyUid()) {
               this.chatInputLayout.setSpeakEnable(micState == 1);
               if(micState == 0) {
                  ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                        .getString(R.string.you_cant_speak));
               }
            }

            if(this.anchorInfo != null && this.anchorInfo.getUid() == KRoomJNI.getMyUid()) {
               if(micState == 0) {
                  ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                        .getString(R.string.closed_mic));
               } else {
                  ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                        .getString(R.string.opened_mic));
               }
            }

            this.seatAdapter.setMicSwitch(micUid, micState);
            break;
         case 45:
            // Adds the user to the member map and places them on a seat in the same step, so the
            // two stay in step.
            KRoomUserInfo seatUser = (KRoomUserInfo) msg.obj;
            this.memberMap.put(seatUser.getUid(), seatUser);
            this.seatAdapter.setUserAtSeat(seatUser);
            break;
         case 46:
            Bundle removeBundle = (Bundle) msg.obj;
            final KRoomUserInfo removeFrom = (KRoomUserInfo) removeBundle.getSerializable("fromUinfo");
            final KRoomUserInfo removeTo = (KRoomUserInfo) removeBundle.getSerializable("toUinfo");
            // Seat removal follows message 24. From the anchor, a target of 0 is a refused seat
            // request, which only resets users still in calling state 1; any other target is a
            // removal of that user.
            if(this.anchorInfo != null && this.anchorInfo.getUid() == removeFrom.getUid()) {
               if(removeTo.getUid() == 0) {
                  if(this.chatInputLayout.getCallingState() == 1) {
                     this.chatInputLayout.bindViews();
                     this.chatInputLayout.updateMicButton();
                     ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                           .getString(R.string.refuse_appley_seat));
                  }
               } else {
                  if(KRoomJNI.getMyUid() == removeFrom.getUid()) {
                     ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                           .getString(R.string.remove_success));
                  }

                  if(KRoomJNI.getMyUid() == removeTo.getUid()) {
                     this.chatInputLayout.bindViews();
                     this.chatInputLayout.updateMicButton();
                     ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                           .getString(R.string.you_be_remove));
                  }

                  // The removed user is taken off the map and their seat. The speaking indicator
                  // is cleared for every removal.
                  if(this.memberMap.containsKey(removeTo.getUid())) {
                     this.memberMap.remove(Integer.valueOf(removeTo.getUid()));
                     this.seatAdapter.setMySpeaking(false);
                     this.seatAdapter.removeUserFromSeat(removeTo);
                  }
               }
            } else {
               // A user left on their own. The anchor drops them from the request list, and a user
               // leaving their own seat also stops speaking.
               if(this.anchorInfo != null && this.anchorInfo.getUid() == KRoomJNI.getMyUid()) {
                  this.chatInputLayout.removeUser(removeFrom.getUid());
               }

               if(this.memberMap.containsKey(removeFrom.getUid())) {
                  this.memberMap.remove(Integer.valueOf(removeFrom.getUid()));
                  this.seatAdapter.setMySpeaking(false);
                  this.seatAdapter.removeUserFromSeat(removeFrom);
                  if(removeFrom.getUid() == KRoomJNI.getMyUid()) {
                     this.chatInputLayout.updateMicButton();
                     this.chatInputLayout.stopSpeaking();
                  }
               }

               // When the sender and target are both this user, the user withdrew their own
               // application. The state returns to 0 with a confirmation toast.
               if(removeFrom.getUid() == removeTo.getUid() && removeFrom.getUid() == KRoomJNI.getMyUid()) {
                  this.chatInputLayout.setCallingState(0);
                  ToastUtils.showText(this.getContext(), ResourceManager.getInstance()
                        .getString(R.string.cancel_apply_success));
               }
            }

            this.chatInputLayout.updateConnectText();
            break;
         case 47:
            // Mode switch. Every call and request is cleared first, then the Integer payload
            // chooses the mode: 1 starts seat mode with a new member map, and anything else clears
            // the seats and returns to lyric mode.
            this.chatInputLayout.bindViews();
            this.chatInputLayout.updateMicButton();
            ArrayList emptyUsers = new ArrayList();
            this.chatInputLayout.setUserList(emptyUsers);
            this.hideCallingView();
            this.callingUser = null;
            KRoomHandler.getInstance()
                  .setHostInfo(this.callingUser);
            int seatMode = (Integer) msg.obj;
            KRoomHandler.getInstance()
                  .setReadOnly(seatMode == 1);
            if(seatMode == 1) {
               this.memberMap = new HashMap();
               KRoomHandler.getInstance()
                     .setMemberMap(this.memberMap);
               this.showSeatLayout();
            } else {
               this.memberMap.clear();
               KRoomHandler.getInstance()
                     .setMemberMap(null);
               this.seatAdapter.clearSeats();
               this.chatInputLayout.setCallingState(0);
               this.showLyricLayout();
            }
            break;
         case 48:
            // arg1 of 1 means the seat application was accepted. The user is then seated, set to
            // calling state 2 and shown the mic tip. Any other value resets the state and shows
            // the bundle's reason.
            int applyResult = msg.arg1;
            Bundle applyBundle = (Bundle) msg.obj;
            String applyReason = applyBundle.getString("reason");
            KRoomUserInfo kRoomUserInfo = (KRoomUserInfo) applyBundle.getSerializable("uinfo");
            if(applyResult == 1) {
               this.memberMap.put(kRoomUserInfo.getUid(), kRoomUserInfo);
               this.seatAdapter.setUserAtSeat(kRoomUserInfo);
               this.chatInputLayout.setCallingState(2);
               this.showMicTip();
            } else {
               this.chatInputLayout.setCallingState(0);
               ToastUtils.showText(this.getContext(), applyReason);
            }
            break;
         case 49:
            IRtcEngineEventHandler.AudioVolumeInfo[] audioVolumeInfos = (IRtcEngineEventHandler.AudioVolumeInfo[]) msg.obj;
            // Speaker volume reports go to the seat adapter as an engine volume array. Message 50
            // passes null instead.
            this.seatAdapter.updateVolumes(audioVolumeInfos);
            break;
         case 50:
            this.seatAdapter.updateVolumes((IRtcEngineEventHandler.AudioVolumeInfo[]) null);
            break;
         case 51:
            // The Boolean payload switches the user's own speaking indicator on a seat.
            status = ((Boolean) msg.obj).booleanValue();
            this.seatAdapter.setMySpeaking(status);
            break;
         case 62:
            // This checks the room owner from fetchOwnerInfo, not the live anchor. An Integer
            // payload of 1 is passed as true to the mic tip popup.
            if(KRoomJNI.fetchOwnerInfo()
                  .getUid() == KRoomJNI.getMyUid()) {
               status = ((Integer) msg.obj).intValue() == 1;
               KRoomDialogManager.getInstance()
                     .showMicTipPopup(this, status);
            }
            break;
      }

   }

   @Override
   public void onProgress(int progress) {
      // Stores the position for the clock and for the next tick of the countdown thread. Nothing
      // is redrawn here.
      this.elapsedMs = progress;
   }

   @Override
   public void onSongEnd() {
      // When a song ends the sound-effect panel opens again with the current settings.
      this.dialogManager.showSoundEffectPanel(this, this, this.humanVolume, this.musicVolume, this.effectType);
   }

   /**
    * Loads a song or, when given null, unloads it. Resetting elapsedMs to 0 keeps the countdown
    * still until progress arrives.
    */
   private void loadSong(Song song) {
      this.elapsedMs = 0;
      if(song == null) {
         // Unloading hides the lyric area as GONE, closes the effect panel without the flag and
         // stops the countdown thread.
         this.lyricLayout.setVisibility(View.GONE);
         this.dialogManager.dismissSoundEffectPanel(false);
         this.stopLyricThread();
      } else {
         // Background music shows only its name in place of lyrics.
         if(song.isBgm) {
            this.bgmText.setText(song.songName);
            this.bgmText.setVisibility(View.VISIBLE);
            this.lyricView.setVisibility(View.GONE);
         } else {
            // A non-zero chorus id loads chorus lyrics and then shows the chorus marks on them.
            boolean isChorus = song.mChorusId != 0;
            this.lyricRenderer.loadLyricsById(song.getSongId(), isChorus, LyricView2.LARGE_TEXT_SIZE, song.area);
            // After the lyrics load, the renderer is moved to position 0, resized to 20 dp and
            // reset, so a new song never starts where the old one stopped.
            this.lyricRenderer.updateCurrentLine(0L);
            this.lyricRenderer.setTextSize((float) ScreenUtils.dipToPx(this.getContext(), 20.0F));
            this.lyricRenderer.resetLyric();
            if(isChorus) {
               this.lyricRenderer.showChorusMarks();
            }

            this.bgmText.setVisibility(View.GONE);
            this.lyricView.setVisibility(View.VISIBLE);
         }

         // In seat mode the lyric area is loaded as INVISIBLE, so showLyricLayout can reveal it
         // when the room leaves seat mode.
         if(KRoomHandler.getInstance()
               .isReadOnly()) {
            this.lyricLayout.setVisibility(View.INVISIBLE);
         } else {
            this.lyricLayout.setVisibility(View.VISIBLE);
         }

         KRoomHandler.getInstance()
               .prepareSong(song);
         // The song length becomes the countdown base before the ticker restarts.
         this.countdownMs = (int) song.SongTime;
         this.startLyricThread();
      }

   }

   /**
    * Builds and shows a single-button notice whose button only dismisses it. The dialog is
    * returned so callers can attach a dismiss listener.
    */
   private ConfirmDialog showConfirmDialog(int msgRes) {
      ConfirmDialog dialog = new ConfirmDialog(this.dialogManager.getCurrentActivity());
      dialog.setMessage(ResourceManager.getInstance()
            .getString(msgRes));
      dialog.setMessageGravity(17);
      dialog.setSingleButton();
      dialog.setPositiveButton(ResourceManager.getInstance()
            .getString(R.string.i_know), new ItemSelectListener() {
         @Override
         public void onItemSelected(DialogHandle handle, int which) {
            handle.dismiss();
         }
      });
      dialog.show();
      return dialog;
   }

   @Override
   public void onMusicVolumeChanged(float musicVolume) {
      // Applies the new volume with the saved vocal volume and saves it under the key initViews
      // reads.
      this.musicVolume = musicVolume;
      AgoraImpl.setVolume(this.musicVolume, this.humanVolume);
      AppPrefs.getInstance()
            .putFloat2("key_radio_music_vol", this.musicVolume);
   }

   public void showGift(GiftBean giftInfo, int num, KRoomUserInfo from, KRoomUserInfo to, int comboCount) {
      // Gifts are drawn on the seat grid, so they go to the seat adapter.
      this.seatAdapter.showGift(giftInfo, num, from, to, comboCount);
   }

   @Override
   public void onSongReady(final Song song) {
      // Posted so that loadSong, which changes views, runs on the UI thread whatever thread calls
      // this.
      this.post(new Runnable() {
         @Override
         public void run() {
            KRoomRadioLiveLayout.this.loadSong(song);
         }
      });
   }

   @Override
   public void onReset() {
      // Restores the same defaults initViews uses when nothing is saved, applies them to the
      // engine and saves them. Pitch is set to 0 but is not saved.
      this.humanVolume = 1.0F;
      this.musicVolume = 1.0F;
      this.effectType = 0;
      this.pitch = 0.0F;
      AgoraImpl.setPitch(this.pitch);
      AgoraImpl.setVolume(this.musicVolume, this.humanVolume);
      AgoraImpl.setReverbType(AgoraImpl.toQualityLevel(this.effectType));
      AppPrefs.getInstance()
            .putFloat2("key_radio_humen_vol", this.humanVolume);
      AppPrefs.getInstance()
            .putFloat2("key_radio_music_vol", this.musicVolume);
      AppPrefs.getInstance()
            .putInt2("key_radio_effect", this.effectType);
   }

   @Override
   public void onPitchChanged(int pitchLevel) {
      // The pitch level is applied at once but not saved, so initViews does not restore it.
      this.pitch = (float) pitchLevel;
      AgoraImpl.setPitch(this.pitch);
   }

   @Override
   public void onVocalVolumeChanged(float humanVolume) {
      // Applies the new vocal volume with the current music volume and saves it under
      // "key_radio_humen_vol".
      this.humanVolume = humanVolume;
      AgoraImpl.setVolume(this.musicVolume, this.humanVolume);
      AppPrefs.getInstance()
            .putFloat2("key_radio_humen_vol", this.humanVolume);
   }

   @Override
   public void onSoundEffectSelected(int effectLevel, boolean isCancel) {
      // The new level is applied as reverb, passed to the presenter for its panel and saved under
      // "key_radio_effect".
      this.effectType = effectLevel;
      AgoraImpl.setReverbType(AgoraImpl.toQualityLevel(this.effectType));
      this.dialogManager.setEffectLevel(this.effectType);
      AppPrefs.getInstance()
            .putInt2("key_radio_effect", this.effectType);
   }
}
