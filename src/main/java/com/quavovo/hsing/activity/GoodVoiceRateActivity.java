/*
 * Runs a listen-and-rate screen for a singing game: it fetches the current game, asks for one song
 * at a time, plays it, and lets the user rate it. onCreate registers for manager, media and event
 * callbacks and requests game info. onCurrentGameInfo stores the game and calls loadNextSong, and
 * onSongFriendsItem then hands the song to the shared MediaService and binds its singer. Playback
 * progress unlocks the rating bar after a delay, a user rating goes to rateSong, and onSongRated
 * shows score and rank. songId is the shared key that filters media callbacks meant for other
 * items.
 */
package com.quavovo.hsing.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.GoodVoicePastRankItem;
import com.quavovo.hsing.model.GoodVoiceRankItem;
import com.quavovo.hsing.model.GoodVoiceSongItem;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.service.MediaService;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.ui.songfriends.SongFriendsShareDialog;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.GoodVoiceManager;
import com.quavovo.hsing.utils.NotificationHelper;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LoadingTextView;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

/**
 * Activity that wires every listener to itself; each callback below either drives the rating cycle
 * or is a required no-op.
 */
@SuppressLint({"ClickableViewAccessibility"})
public class GoodVoiceRateActivity extends BasicActivity implements RatingBar.OnRatingBarChangeListener, View.OnClickListener, Animation.AnimationListener, GoodVoiceManager.GoodVoiceListener, MediaService.SongStateListener, MediaService.PlaybackListener, SeekBar.OnSeekBarChangeListener, UserInfoManager.UserInfoCallback, View.OnTouchListener, ImageLoadingListener, EventBus.EventSubscriber {
    // Replaced on each share tap; kept so onActivityResult and onRestart can reach the open
    // dialog.
    private SongFriendsShareDialog shareDialog;
    private MediaService mediaService;
    // Current game; set once by the first successful onCurrentGameInfo, and its mGameId is sent
    // with every listen and rate request.
    private GoodVoicePastRankItem pastRankItem;
    // Song being rated; onDestroy only stops playback when one was bound, and onRestart replays
    // it.
    private SongFriendsCircleItem songItem;
    // Id of the song on screen; media callbacks for any other current item are dropped by
    // comparing against it.
    private int songId;
    // Singer of the current song; also the tag of async user-info requests so onResult can drop
    // stale replies.
    private int userId;
    private String songName;
    // Cached track length in milliseconds; onProgress(int) only fetches it while it is still zero.
    private int duration;
    // Expected head image URL; onLoadingComplete ignores any image whose URI differs.
    private String headImgUrl;
    // Set by a successful rating and cleared per song; the head click only opens the song page
    // while it is true.
    private boolean rated;
    // Mutable copy of the singer's head image, shown after rating and passed to the outgoing head
    // on "next".
    private Bitmap headBitmap;
    private Bitmap backgroundBitmap;
    private AlphaAnimation fadeInAnimation;
    private RotateAnimation rotateAnimation;
    private TranslateAnimation enterAnimation;
    private TranslateAnimation exitAnimation;
    private RelativeLayout data_layout;
    private LinearLayout tip_layout;
    private RoundImageView data_layout_head;
    private RoundImageView data_layout_head2;
    private RoundImageView past_rank_head_iv;
    private TextView data_layout_song_tv;
    private RelativeLayout data_layout_name_layout;
    private NickLayout nick_layout;
    private ImageView blur_iv;
    private TextView music_layout_current_tv;
    private TextView music_layout_total_tv;
    private SeekBar music_layout_seekbar;
    private ImageView music_layout_cotrol_btn;
    private RatingBar data_layout_ratingbar;
    private RelativeLayout data_layout_bottom_layout;
    private RelativeLayout music_layout;
    private TextView data_layout_score_tv;
    private TextView data_layout_rank_tv;
    private Button data_layout_next_btn;
    private TextView bubble_tv;
    private TextView tip_tv;
    private LoadingTextView loading_view;
    private NoDataView2 nodataview;
    private RelativeLayout head_rl;
    private RelativeLayout past_head_rl;
    private Button data_layout_focus_btn;
    // Playback position saved when opening the song page, restored in onRestart.
    private int savedPosition;
    // Marks that the song page was opened so onRestart knows to restore playback.
    private boolean openedSongPage = false;
    // Makes sure only one 10-second unlock is posted per song, since onProgress fires repeatedly.
    private boolean rateUnlockScheduled = false;
    private int seekProgress;
    // Main-thread handler; message 1 hides the tip bubble, and the delayed unlock runnable is
    // posted here too.
    private Handler handler;

    // Looks up every view, sets localized labels, attaches this activity as listener, and builds
    // the four shared animations. The data layout starts hidden until a song arrives. The bottom
    // result area and name row start invisible until a rating succeeds.
    private void initViews() {
        this.data_layout = (RelativeLayout) findViewById(R.id.activity_good_voice_rate_data_layout);
        this.data_layout_head = (RoundImageView) findViewById(R.id.activity_good_voice_rate_head);
        this.data_layout_head2 = (RoundImageView) findViewById(R.id.activity_good_voice_rate_head2);
        RoundImageView pastHeadView = (RoundImageView) findViewById(R.id.activity_good_voice_rate_head_past);
        this.past_rank_head_iv = (RoundImageView) findViewById(R.id.activity_good_voice_rate_head_past2);
        this.data_layout_song_tv = (TextView) findViewById(R.id.activity_good_voice_rate_song_tv);
        this.data_layout_name_layout = (RelativeLayout) findViewById(R.id.activity_good_voice_rate_user_layout);
        this.nick_layout = (NickLayout) this.data_layout_name_layout.findViewById(R.id.activity_good_voice_rate_name_tv);
        this.tip_tv = (TextView) findViewById(R.id.activity_good_voice_rate_tip_tv);
        this.tip_tv.setText(ResourceManager.getInstance().getString(R.string.please_rate));
        this.data_layout_ratingbar = (RatingBar) findViewById(R.id.activity_good_voice_rate_ratingbar);
        this.data_layout_bottom_layout = (RelativeLayout) findViewById(R.id.activity_good_voice_rate_bottom_layout);
        this.data_layout_score_tv = (TextView) this.data_layout_bottom_layout.findViewById(R.id.activity_good_voice_rate_score_tv);
        this.data_layout_rank_tv = (TextView) this.data_layout_bottom_layout.findViewById(R.id.activity_good_voice_rate_rank_tv);
        this.data_layout_next_btn = (Button) this.data_layout_bottom_layout.findViewById(R.id.activity_good_voice_rate_next_btn);
        this.data_layout_next_btn.setText(ResourceManager.getInstance().getString(R.string.next_song));
        this.music_layout = (RelativeLayout) findViewById(R.id.activity_good_voice_rate_music_layout);
        this.music_layout_current_tv = (TextView) this.music_layout.findViewById(R.id.activity_good_voice_rate_music_layout_currtime_tv);
        this.music_layout_total_tv = (TextView) this.music_layout.findViewById(R.id.activity_good_voice_rate_music_layout_totaltime_tv);
        this.music_layout_seekbar = (SeekBar) this.music_layout.findViewById(R.id.activity_good_voice_rate_music_layout_seekbar);
        this.music_layout_cotrol_btn = (ImageView) this.music_layout.findViewById(R.id.activity_good_voice_rate_music_layout_control_btn);
        this.tip_layout = (LinearLayout) findViewById(R.id.activity_good_voice_rate_tip_layout);
        this.head_rl = (RelativeLayout) findViewById(R.id.activity_good_voice_rate_head_rl);
        this.past_head_rl = (RelativeLayout) findViewById(R.id.activity_good_voice_rate_headpast_rl);
        this.data_layout_focus_btn = (Button) findViewById(R.id.activity_good_voice_rate_focus_btn);
        this.data_layout_focus_btn.setText(ResourceManager.getInstance().getString(R.string.focus));
        this.bubble_tv = (TextView) findViewById(R.id.activity_good_voice_bubble);
        this.bubble_tv.setText(ResourceManager.getInstance().getString(R.string.click_in_space));
        this.blur_iv = (ImageView) findViewById(R.id.activity_good_voice_rate_blur_iv);
        // Decoded here and recycled in onDestroy, so the blur view must not outlive the activity.
        this.backgroundBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_record, null);
        this.blur_iv.setBackgroundDrawable(new BitmapDrawable(getResources(), this.backgroundBitmap));
        this.nodataview = (NoDataView2) findViewById(R.id.nodata);
        this.nodataview.setVisibility(View.GONE);
        this.nodataview.setImageVisible(false);
        this.nodataview.setBackgroundColor(0);
        this.loading_view = (LoadingTextView) findViewById(R.id.activity_good_voice_loading);
        this.loading_view.setImageSrc(R.drawable.loading2);
        this.data_layout_head.setOnClickListener(this);
        this.data_layout_ratingbar.setOnRatingBarChangeListener(this);
        this.data_layout_ratingbar.setOnTouchListener(this);
        this.data_layout_next_btn.setOnClickListener(this);
        this.music_layout_cotrol_btn.setOnClickListener(this);
        this.music_layout_seekbar.setOnSeekBarChangeListener(this);
        this.data_layout_focus_btn.setOnClickListener(this);
        findViewById(R.id.activity_good_voice_rate_share_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.activity_good_voice_rate_share_btn)).setText(ResourceManager.getInstance().getString(R.string.share));
        this.data_layout.setVisibility(View.GONE);
        this.data_layout_bottom_layout.setVisibility(View.INVISIBLE);
        this.data_layout_name_layout.setVisibility(View.INVISIBLE);
        // One fade instance is shared by the rating bar, result area, name row and head, so its
        // start and end callbacks fire for whichever view uses it.
        this.fadeInAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(getApplicationContext(), com.facebook.R.anim.abc_fade_in);
        this.fadeInAnimation.setInterpolator(new LinearInterpolator());
        this.fadeInAnimation.setDuration(800L);
        this.fadeInAnimation.setAnimationListener(this);
        // Endless 25-second rotation on the head container; pause, stop and completion clear it
        // and onAnimationEnd or onPauseChanged restart it.
        this.rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        this.rotateAnimation.setDuration(25000L);
        this.rotateAnimation.setRepeatMode(1);
        this.rotateAnimation.setRepeatCount(-1);
        // Slides the new head in horizontally from offset 1.0 to 0.0; fillAfter keeps it in place
        // until onAnimationEnd clears it.
        this.enterAnimation = new TranslateAnimation(2, 1.0f, 2, 0.0f, 2, 0.0f, 2, 0.0f);
        this.enterAnimation.setDuration(1000L);
        this.enterAnimation.setFillAfter(true);
        this.enterAnimation.setInterpolator(new AccelerateInterpolator());
        this.enterAnimation.setAnimationListener(this);
        // Slides the previous head out from 0.0 to -1.0; without fillAfter it snaps back, and
        // onAnimationEnd then empties its image.
        this.exitAnimation = new TranslateAnimation(2, 0.0f, 2, -1.0f, 2, 0.0f, 2, 0.0f);
        this.exitAnimation.setDuration(1000L);
        this.exitAnimation.setFillAfter(false);
        this.exitAnimation.setInterpolator(new AccelerateInterpolator());
        this.exitAnimation.setAnimationListener(this);
    }

    // Resets per-song state before asking the manager for the next song; the reply arrives in
    // onSongFriendsItem. removeCallbacksAndMessages drops both a pending bubble hide and an unlock
    // runnable posted for the previous song, so the new song cannot unlock early.
    private void loadNextSong() {
        this.headImgUrl = null;
        this.headBitmap = null;
        this.rated = false;
        this.rateUnlockScheduled = false;
        this.handler.removeCallbacksAndMessages(null);
        if (!this.loading_view.isLoading()) {
            this.loading_view.show();
        }
        this.data_layout_head.setImageResource(R.drawable.default_album_cover);
        this.data_layout_head2.setImageBitmap(null);
        // Locks the rating bar until onProgress schedules the unlock for this song.
        this.data_layout_ratingbar.setIsIndicator(true);
        // Requires pastRankItem, so this is only reached after onCurrentGameInfo succeeded.
        GoodVoiceManager.getInstance().listenSong(this.pastRankItem.mGameId);
    }

    // The answer arrives asynchronously in onCurrentGameInfo.
    private void requestGameInfo() {
        GoodVoiceManager.getInstance().requestCurrentGameInfo();
    }

    // Brings the rating bar back with a fade, slides the new head in and the old one out, and
    // hides the previous result rows.
    private void playSwitchAnimation() {
        this.data_layout_ratingbar.setVisibility(View.VISIBLE);
        this.data_layout_ratingbar.startAnimation(this.fadeInAnimation);
        this.data_layout_head.startAnimation(this.enterAnimation);
        this.past_head_rl.startAnimation(this.exitAnimation);
        this.data_layout_bottom_layout.setVisibility(View.INVISIBLE);
        this.data_layout_name_layout.setVisibility(View.INVISIBLE);
    }

    // Swaps the rating bar for the score and rank rows. setRating(0) calls onRatingChanged with
    // fromUser false, so resetting the bar sends no second rating.
    private void showRateResult() {
        this.data_layout_ratingbar.setVisibility(View.INVISIBLE);
        this.data_layout_ratingbar.setRating(0.0f);
        this.data_layout_bottom_layout.setVisibility(View.VISIBLE);
        this.data_layout_bottom_layout.startAnimation(this.fadeInAnimation);
        this.data_layout_name_layout.setVisibility(View.VISIBLE);
        this.data_layout_name_layout.startAnimation(this.fadeInAnimation);
        this.data_layout_head.startAnimation(this.fadeInAnimation);
    }

    // Dismisses any earlier dialog first so only one is shown, then builds a new one for the media
    // service's current item.
    private void showShareDialog() {
        if (this.shareDialog != null) {
            this.shareDialog.dismiss();
            this.shareDialog = null;
        }
        this.shareDialog = new SongFriendsShareDialog(this, this.mediaService.getCurrentItem());
        this.shareDialog.showAtLocation(this.data_layout_focus_btn, 81, 0, 0);
    }

    // Copies ids from the item and shows its title. When getUserInfoAsync returns cached info it
    // is bound at once; otherwise onResult delivers it later, tagged with userId.
    private void bindSongItem(SongFriendsCircleItem item) {
        this.songItem = item;
        this.songId = item.mSong.getSongId();
        this.songName = item.mSong.getSongName();
        this.userId = item.mUid;
        UserInfo info = UserInfoManager.getInstance().getUserInfoAsync(item.mUid, this, Integer.valueOf(this.userId));
        if (info != null) {
            bindUserInfo(info);
        }
        this.data_layout_song_tv.setText(this.songName);
    }

    // Forwards results to the share dialog, which needs them after it launches another screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.shareDialog != null) {
            this.shareDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Receives events registered for in onCreate under the same code that the focus button passes
    // to focusUser, and confirms the follow.
    @Override
    public void onEvent(EventBus.EventMessage event) {
        if (event != null) {
            ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.focus_success));
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    // The URI check drops images from a previous singer that finish loading after the song
    // changed. The copy is mutable ARGB_8888; a failed copy only logs and leaves headBitmap
    // unchanged.
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null && imageUri.equals(this.headImgUrl)) {
            try {
                this.headBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    // The next button is unclickable while any fade runs, so a switch cannot start mid-transition.
    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == this.fadeInAnimation) {
            this.data_layout_next_btn.setClickable(false);
        }
    }

    // Re-enables next after a fade and starts the head spin if it is not running. Clears the
    // outgoing head once it has slid off.
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == this.fadeInAnimation) {
            this.data_layout_next_btn.setClickable(true);
            if (this.data_layout_head.getAnimation() != this.rotateAnimation) {
                this.head_rl.startAnimation(this.rotateAnimation);
            }
        } else if (animation == this.exitAnimation) {
            this.past_rank_head_iv.setImageBitmap(null);
        } else if (animation == this.enterAnimation) {
            // Drops the enter animation kept by fillAfter. The head rotates only if audio is
            // already playing; otherwise onPauseChanged starts it later.
            this.data_layout_head.clearAnimation();
            if (this.mediaService.isPlaying()) {
                this.head_rl.startAnimation(this.rotateAnimation);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    // Handles taps on the head, next, play/pause, follow and share views; any other id does
    // nothing.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_good_voice_rate_head:
                // Only a rated song opens its page. The bubble is hidden and nulled so onSongRated
                // never shows it again. The position and flag let onRestart resume the song.
                if (this.rated) {
                    this.handler.removeMessages(1);
                    if (this.bubble_tv != null) {
                        this.bubble_tv.setVisibility(View.GONE);
                        this.bubble_tv = null;
                    }
                    this.openedSongPage = true;
                    this.savedPosition = this.mediaService.getCurrentPosition();
                    Intent intent = new Intent(this, FriendsSongActivity.class);
                    intent.putExtra("extra_song_id", this.songItem.mSong.getSongId());
                    startActivity(intent);
                }
                return;
            // Hides the bubble for good, restores the rate prompt, and moves headBitmap onto the
            // outgoing head. This must happen before loadNextSong nulls headBitmap.
            case R.id.activity_good_voice_rate_next_btn:
                this.handler.removeMessages(1);
                if (this.bubble_tv != null) {
                    this.bubble_tv.setVisibility(View.GONE);
                    this.bubble_tv = null;
                }
                this.tip_layout.setVisibility(View.VISIBLE);
                this.tip_tv.setText(ResourceManager.getInstance().getString(R.string.please_rate));
                this.data_layout_head.setImageResource(R.drawable.default_album_cover);
                this.data_layout_head2.setImageBitmap(null);
                if (this.headBitmap != null) {
                    this.past_rank_head_iv.setImageBitmap(this.headBitmap);
                }
                this.past_head_rl.setVisibility(View.VISIBLE);
                playSwitchAnimation();
                loadNextSong();
                return;
            case R.id.activity_good_voice_rate_music_layout_control_btn:
                // Toggles only when the service's current item is this song, so the button cannot
                // pause an unrelated track.
                if (this.mediaService.getCurrentItem() != null && this.mediaService.getCurrentItem().mSong.getSongId() == this.songId) {
                    this.mediaService.togglePause();
                    this.mediaService.startProgressThread();
                    return;
                }
                return;
            case R.id.activity_good_voice_rate_focus_btn:
                FriendManager.getInstance().focusUser(this.userId, 3103);
                return;
            case R.id.activity_good_voice_rate_share_btn:
                showShareDialog();
                return;
            default:
                return;
        }
    }

    // Ignores completion of another item. When the service has no current item, the reset still
    // runs.
    @Override
    public void onCompleted() {
        if (this.mediaService.getCurrentItem() != null && this.songId != this.mediaService.getCurrentItem().mSong.getSongId()) {
            return;
        }
        this.music_layout_cotrol_btn.setBackgroundResource(R.drawable.selector_music_play);
        if (this.head_rl.getAnimation() == this.rotateAnimation) {
            this.head_rl.clearAnimation();
        }
    }

    // Registration order matters: listeners and the handler exist before initViews and
    // requestGameInfo, because the replies touch both.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_voice_rate);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.good_voice_rate, this.backListener);
        ToolbarHelper.setBackgroundColor(this, getResources().getColor(R.color.transparent));
        setToolbarLineColor(getResources().getColor(R.color.frd_selector_black_press));
        GoodVoiceManager.getInstance().addListener(this);
        EventBus.getInstance().register(this, new int[]{3103});
        this.mediaService = HSingApplication.getInstance().getMediaService();
        this.mediaService.setPlaybackListener(this);
        this.mediaService.addListener(this);
        // Message 1 is sent 5 seconds after a successful rating to hide the tip bubble.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    GoodVoiceRateActivity.this.bubble_tv.setVisibility(View.GONE);
                    GoodVoiceRateActivity.this.bubble_tv = null;
                }
            }
        };
        initViews();
        requestGameInfo();
    }

    // Stops playback only if a song was bound, then detaches from the shared service so it stops
    // calling back into a dead activity. The GoodVoice listener was already removed in onStop.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        if (this.mediaService != null) {
            if (this.songItem != null) {
                this.mediaService.stopPlayback();
            }
            this.mediaService.stopProgressThread();
            this.mediaService.removeListener(this);
            this.mediaService.removePlaybackListener(this);
        }
        if (this.backgroundBitmap != null) {
            this.backgroundBitmap.recycle();
            this.backgroundBitmap = null;
        }
    }

    @Override
    public void onFinished(long mediaId, boolean finished) {
    }

    // Handles position updates for this song. The first update schedules the rating unlock, and
    // later ones move the time label and seekbar. It also fetches the duration once and hides the
    // loading view.
    @Override
    public void onProgress(int position) {
        if (this.mediaService.getCurrentItem() != null && this.songId != this.mediaService.getCurrentItem().mSong.getSongId()) {
            return;
        }
        // Rating is unlocked 10 seconds after playback starts.
        if (!this.rateUnlockScheduled) {
            this.rateUnlockScheduled = true;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GoodVoiceRateActivity.this.data_layout_ratingbar.setIsIndicator(false);
                }
            }, 10000L);
        }
        // The duration is fetched once per activity, at the first nonzero position. When it comes
        // back zero, the next update tries again.
        if (position != 0 && this.duration == 0) {
            MediaService ms = HSingApplication.getInstance().getMediaService();
            if (ms != null) {
                this.duration = ms.getDuration(true, false);
            }
            if (this.duration != 0) {
                this.music_layout_seekbar.setMax(this.duration);
                this.music_layout_seekbar.setSecondaryProgress(this.duration);
                this.music_layout_total_tv.setText(StringUtils.formatDuration((long) this.duration));
            }
        }
        this.music_layout_current_tv.setText(StringUtils.formatDuration((long) position));
        this.music_layout_seekbar.setProgress(position);
        if (this.loading_view != null) {
            this.loading_view.hide();
        }
    }

    // Only user drags are recorded. The seek itself happens in onStopTrackingTouch, so a drag does
    // not seek on every step.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            this.seekProgress = progress;
            this.music_layout_seekbar.setProgress(this.seekProgress);
        }
    }

    // Updates the buffered part of the seekbar for this song. The cache value is treated as a
    // percentage: with a 200000 ms track and 50, secondary progress is 100000. With an unknown
    // duration, the bar falls back to a 0–100 scale so the percentage applies directly.
    @Override
    public void onProgress(long mediaId, long position, long duration, String format) {
        if (this.songId != mediaId) {
            return;
        }
        int duration2 = 0;
        int secondaryProgress;
        MediaService ms = HSingApplication.getInstance().getMediaService();
        if (ms != null) {
            duration2 = ms.getDuration(false, false);
            secondaryProgress = ms.getCacheProgress();
        } else {
            secondaryProgress = 0;
        }
        if (this.music_layout_seekbar != null) {
            if (duration2 == 0) {
                this.music_layout_seekbar.setMax(100);
                this.music_layout_seekbar.setSecondaryProgress(secondaryProgress);
            } else {
                this.music_layout_seekbar.setMax(duration2);
                this.music_layout_seekbar.setSecondaryProgress((int) ((((float) secondaryProgress) / 100.0f) * ((float) duration2)));
            }
        }
        this.music_layout_total_tv.setText(StringUtils.formatDuration((long) duration2));
    }

    // Only user touches send a rating, as a truncated integer: 3.5 stars sends 3. The reply
    // arrives in onSongRated.
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            GoodVoiceManager.getInstance().rateSong(this.pastRankItem.mGameId, this.songId, (int) rating);
        }
    }

    // Re-adds the manager listener removed in onStop and dismisses any share dialog. After
    // returning from the song page, it puts the rated song back into the service at the saved
    // position.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.shareDialog != null) {
            this.shareDialog.dismiss();
        }
        GoodVoiceManager.getInstance().addListener(this);
        NotificationHelper.cancelNotification(NotificationHelper.MUSIC_NOTIFY_ID);
        // Restore playback of the rated song after returning from its page.
        if (this.openedSongPage) {
            this.openedSongPage = false;
            if (this.mediaService.getCurrentItem() != null) {
                this.mediaService.stopPlayback();
                this.mediaService.setShowCover(false);
                this.mediaService.setPlaylist(null);
                this.mediaService.setCurrentItem(this.songItem);
                this.mediaService.setSeekPosition(this.savedPosition);
            }
        }
    }

    @Override
    public void onCurrentItem(SongFriendsCircleItem song) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoodVoiceManager.getInstance().removeListener(this);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    // Seeks once, to the bar's final progress when the drag ends.
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.mediaService.seekTo(seekBar.getProgress());
    }

    // Returns false so the rating bar still handles the touch. While the bar is locked, a press
    // only shows the wait-10-seconds toast.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == this.data_layout_ratingbar && event.getAction() == MotionEvent.ACTION_DOWN && this.data_layout_ratingbar.isIndicator()) {
            ToastUtils.showTextRes(getApplicationContext(), R.string.rate_after_10_second);
        }
        return false;
    }

    // Resets the seekbar, time label, play icon and spin when this song stops. Stops for other
    // items are ignored.
    @Override
    public void onStopped() {
        if (this.mediaService.getCurrentItem() != null && this.songId != this.mediaService.getCurrentItem().mSong.getSongId()) {
            return;
        }
        this.music_layout_seekbar.setProgress(0);
        this.music_layout_current_tv.setText(StringUtils.formatDuration(0L));
        this.music_layout_cotrol_btn.setBackgroundResource(R.drawable.selector_music_play);
        if (this.head_rl.getAnimation() == this.rotateAnimation) {
            this.head_rl.clearAnimation();
        }
    }

    @Override
    public void onPreviousItem(SongFriendsCircleItem song) {
    }

    @Override
    public void onSimpleResult(boolean success, int code, String message) {
    }

    @Override
    public void onIntResult(boolean success, int code, String message, int flag) {
    }

    // Accepts the first game only. Later replies, including ones caused by onRestart re-adding the
    // listener, are ignored once pastRankItem is set. On failure the rate-coming-soon empty view
    // replaces the data layout.
    @Override
    public void onCurrentGameInfo(boolean success, int code, String message, GoodVoicePastRankItem pastRankItem) {
        if (this.pastRankItem != null) {
            return;
        }
        if (success) {
            // The title joins the game's type and subtype fields.
            ToolbarHelper.setTitleWithBackButton(getToolbar(), this, pastRankItem.mType + pastRankItem.mSubType, this.backListener);
            this.pastRankItem = pastRankItem;
            this.data_layout_head.startAnimation(this.enterAnimation);
            loadNextSong();
            return;
        }
        this.data_layout.setVisibility(View.GONE);
        this.nodataview.setVisibility(View.VISIBLE);
        this.nodataview.setNoDataText(R.string.rate_coming_soon);
    }

    @Override
    public void onGameList(boolean success, int code, String message, ArrayList<RecomModule> datalist, GoodVoicePastRankItem selGameInfo) {
    }

    @Override
    public void onMyRateResult(boolean success, int code, String message, int score, int rank) {
    }

    @Override
    public void onGameRankList(boolean success, int code, String message, GoodVoicePastRankItem rankItem, ArrayList<GoodVoiceRankItem> datalist, int chkTime) {
    }

    @Override
    public void onMySongList(boolean success, int code, String message, ArrayList<GoodVoiceSongItem> datalist, int canSingCount) {
    }

    // Handles the reply to listenSong. A success with no item asks again. A song resets the
    // service to play it alone and binds it. A failure shows the empty view; codes not listed keep
    // its existing text.
    @Override
    public void onSongFriendsItem(boolean success, int code, String message, SongFriendsCircleItem songItem) {
        if (isFinishing()) {
            return;
        }
        if (success) {
            if (songItem == null) {
                loadNextSong();
                return;
            }
            this.data_layout.setVisibility(View.VISIBLE);
            this.nodataview.setVisibility(View.GONE);
            NotificationHelper.cancelNotification(NotificationHelper.MUSIC_NOTIFY_ID);
            // Unpauses, clears the playlist and stops the old track before setting the new current
            // item, so the service starts from this song alone.
            if (this.mediaService != null) {
                this.mediaService.setPaused(false);
                this.mediaService.setPlaylist(null);
                this.mediaService.stopPlayback();
                this.mediaService.setShowCover(false);
                this.mediaService.setCurrentItem(songItem);
            }
            bindSongItem(songItem);
            return;
        }
        switch (code) {
            case 10202:
                this.nodataview.setNoDataText(R.string.game_over_come_next_time);
                break;
            case 10206:
                this.nodataview.setNoDataText(R.string.rate_coming_soon);
                break;
            case 10209:
                this.nodataview.setNoDataText(R.string.no_song_left);
                break;
        }
        this.loading_view.hide();
        this.music_layout.setVisibility(View.GONE);
        this.data_layout.setVisibility(View.GONE);
        this.nodataview.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNextItem(SongFriendsCircleItem songItem) {
    }

    // Drops replies for a song no longer current. On success it marks the song rated, shows the
    // bubble for 5 seconds if it was never dismissed, and shows score and rank. The rank reads as
    // rank over players, e.g. 3 of 120 gives "3/120". Failures show a network toast.
    @Override
    public void onSongRated(boolean success, int code, String message, int score, int rank) {
        if (isFinishing()) {
            return;
        }
        if (this.mediaService.getCurrentItem() != null && this.songId != this.mediaService.getCurrentItem().mSong.getSongId()) {
            return;
        }
        if (success) {
            if (this.bubble_tv != null) {
                this.bubble_tv.setVisibility(View.VISIBLE);
                this.handler.sendEmptyMessageDelayed(1, 5000L);
            }
            this.tip_layout.setVisibility(View.INVISIBLE);
            this.rated = true;
            showRateResult();
            this.data_layout_rank_tv.setText(String.valueOf(rank) + "/" + this.pastRankItem.mNumPlayers);
            this.data_layout_score_tv.setText(String.valueOf(score));
            if (this.headBitmap != null) {
                this.data_layout_head2.setImageBitmap(this.headBitmap);
            }
            return;
        }
        ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
    }

    // Syncs the play icon and spin with pause state for this song. On resume it does not start the
    // spin while the enter slide is on the head, because the enter animation's end starts it, or
    // when it already rotates.
    @Override
    public void onPauseChanged(boolean isPaused) {
        if (this.mediaService.getCurrentItem() != null && this.songId != this.mediaService.getCurrentItem().mSong.getSongId()) {
            return;
        }
        if (isPaused) {
            this.music_layout_cotrol_btn.setBackgroundResource(R.drawable.selector_music_play);
            if (this.head_rl.getAnimation() == this.rotateAnimation) {
                this.head_rl.clearAnimation();
            }
            return;
        }
        this.music_layout_cotrol_btn.setBackgroundResource(R.drawable.selector_music_pause);
        if (!(this.data_layout_head.getAnimation() == this.enterAnimation || this.data_layout_head.getAnimation() == this.rotateAnimation)) {
            this.head_rl.startAnimation(this.rotateAnimation);
        }
    }

    // The tag carries the userId at request time, so a reply for a previous singer is ignored.
    @Override
    public void onResult(boolean success, UserInfo info, Object tag) {
        if (this.userId != ((Integer) tag).intValue()) {
            return;
        }
        if (success && info != null) {
            bindUserInfo(info);
        }
    }

    // Stores the info on songItem, styles and fills the nickname row, then starts the head image
    // load. The result comes back in onLoadingComplete, which checks it against headImgUrl.
    private void bindUserInfo(UserInfo mUserInfo) {
        this.songItem.mUserInfo = mUserInfo;
        this.nick_layout.setNick(mUserInfo.nick);
        this.nick_layout.getNickTextView().setTextSize(1, 15.33f);
        this.nick_layout.getNickTextView().setTextColor(getResources().getColor(R.color.pure_white));
        this.nick_layout.setSingerLevel(mUserInfo.singerLv);
        this.nick_layout.setNobleIcon(mUserInfo.isNoble(), mUserInfo.nb_type);
        this.headImgUrl = mUserInfo.headImg;
        ImageLoader.getInstance().loadImage(this.headImgUrl, this);
    }
}
