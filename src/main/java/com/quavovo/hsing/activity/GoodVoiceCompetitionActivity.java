/*
 * Shows one singing competition: its title and topic, a sign-up countdown, places left, the user's
 * rank and score, and two lists of the user's songs, those not yet entered and those already
 * entered. The activity registers with GoodVoiceManager and fires requests from loadAll, then
 * updates the views in its listener callbacks such as onCurrentGameInfo, onMySongList,
 * onSimpleResult and onMyRateResult. A background thread posts a message every second to
 * timerHandler, which runs refreshCountdown on the handler's thread. Rows of the first list can
 * open an inline player fed by MediaService, whose progress and pause callbacks redraw only the
 * row at playingPosition.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.GoodVoiceAdapter;
import com.quavovo.hsing.adapter.GoodVoiceCompetitionAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.OnLoadMoreListener;
import com.quavovo.hsing.model.GoodVoicePastRankItem;
import com.quavovo.hsing.model.GoodVoiceRankItem;
import com.quavovo.hsing.model.GoodVoiceSongItem;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.service.MediaService;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.GoodVoiceManager;
import com.quavovo.hsing.utils.NotificationHelper;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ScrollRecyclerView;
import com.quavovo.hsing.views.SegmentedGroup;
import com.quavovo.hsing.views.ToastUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

public class GoodVoiceCompetitionActivity extends BasicActivity implements RadioGroup.OnCheckedChangeListener, GoodVoiceManager.GoodVoiceListener, Handler.Callback, ItemClickListener,
        MediaService.SongStateListener, MediaService.PlaybackListener, SeekBar.OnSeekBarChangeListener, OnLoadMoreListener, View.OnClickListener {


    /**
     * Null until the first successful onCurrentGameInfo, so refreshCountdown, the detail click and
     * onIntResult check it before use.
     */
    private GoodVoicePastRankItem currentCompetition;

    private TextView titleText;
    private TextView detailText;
    private TextView topicText;
    private TextView applyDateText;
    private TextView countdownHourText;
    private TextView countdownMinuteText;
    private TextView countdownSecondText;
    private TextView leftPlacesText;


    private TextView rankValueText;
    private TextView rateValueText;
    private Button judgeButton;

    private ScrollRecyclerView competitionRecycler;
    private ScrollRecyclerView appliedRecycler;
    private NoDataView2 noDataView;
    private GoodVoiceAdapter competitionSongAdapter;
    private GoodVoiceCompetitionAdapter appliedSongAdapter;

    private ArrayList<GoodVoiceSongItem> competitionSongs = null;
    private ArrayList<GoodVoiceSongItem> appliedSongs = null;

    private LoadingDialog loadingDialog;

    private Handler timerHandler;
    private Thread countdownThread;
    private boolean countdownRunning;

    /**
     * Taken from the application in onCreate; if it is null the activity finishes before any view
     * is set up.
     */
    private MediaService mediaService;
    /**
     * Last row toggled in the first list, with its index in playingPosition; the playback
     * callbacks use both to update and redraw just that row.
     */
    private GoodVoiceSongItem playingSong;
    private int playingPosition;

    private SegmentedGroup segmentedGroup;

    private ScrollView scrollView;
    /**
     * Values passed as the paging argument for join 0 and join 1; onMySongList adds 20 after each
     * successful page, and onSimpleResult shifts each by one when a song moves between the lists.
     */
    private int competitionPage = 0;
    private int appliedPage = 0;

    /**
     * Set when the submit button of a row is tapped and read again in onSimpleResult, which moves
     * this song into the entered list.
     */
    private GoodVoiceSongItem selectedSong;

    /**
     * Builds the two tabs from the same radio button layout, each 120dp wide, with ids radio_btn_1
     * for songs not entered and radio_btn_2 for songs entered. The first tab is checked before the
     * listener is attached, so that initial check does not reach onCheckedChanged.
     */
    private void setupSegmentedGroup() {
        segmentedGroup = (SegmentedGroup) findViewById(R.id.activity_good_voice_competition_seg);
        segmentedGroup.setOrientation(LinearLayout.HORIZONTAL);

        RadioButton rb;

        rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item_medal, segmentedGroup, false);
        RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) rb.getLayoutParams();
        params.width = ScreenUtils.dipToPx(getApplicationContext(), 120.0F);
        rb.setId(R.id.radio_btn_1);
        rb.setText(ResourceManager.getInstance().getString(R.string.songs_not_in_competition));
        segmentedGroup.addView(rb);

        rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item_medal, segmentedGroup, false);
        params = (RadioGroup.LayoutParams) rb.getLayoutParams();
        params.width = ScreenUtils.dipToPx(getApplicationContext(), 120.0F);
        rb.setId(R.id.radio_btn_2);
        rb.setText(ResourceManager.getInstance().getString(R.string.songs_in_competition));
        segmentedGroup.addView(rb);

        segmentedGroup.check(R.id.radio_btn_1);
        segmentedGroup.refreshChildren();
        segmentedGroup.setOnCheckedChangeListener(this);
    }

    private long serverTimeOffset = 0;//服务器时间- 手机时间

    /**
     * Shows the loading dialog, then fires four requests: game info, the user's rank, and the
     * first page of each song list; the dialog is dismissed in onCurrentGameInfo whatever its
     * result.
     */
    private void loadAll() {
        loadingDialog.show();

        loadCurrentGame();
        loadRankList();

        // The argument is the join flag: 0 loads songs not entered, 1 loads entered songs.
        loadSongs(0);
        loadSongs(1);
    }

    private void loadCurrentGame() {
        GoodVoiceManager.getInstance().requestCurrentGameInfo();
    }

    private void loadRankList() {
        GoodVoiceManager.getInstance().requestMyGameRank();
    }

    /**
     * Picks one of three phases from the server-corrected time: before mJoinStart it counts down
     * to the start, before mJoinEnd it counts down to the end, after that it shows the closed text
     * with all fields at "00". The adapter gets status 1, 2 or 3 to match. Returns early until
     * game info has loaded or after onDestroy has cleared the handler.
     */
    private void refreshCountdown() {
        if (currentCompetition == null || timerHandler == null) {
            return;
        }

        long now = System.currentTimeMillis() + serverTimeOffset;
        String days;
        String hours;
        String minutes;
        String secondsText;

        Calendar calendar = Calendar.getInstance();

        if (now <= currentCompetition.mJoinStart) {
            calendar.setTime(new Date(currentCompetition.mJoinStart));
            days = (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.DAY_OF_MONTH);
            days += "  " + calendar.get(Calendar.HOUR_OF_DAY) + ResourceManager.getInstance().getString(R.string.begin_apply);
            // Example: 3,725,000 ms left gives 3725 seconds, m = 62, hours "1", minutes "2" and
            // seconds "5"; values are not zero-padded in the two counting phases.
            int seconds = (int) ((currentCompetition.mJoinStart - now) / 1000);
            int m = seconds / 60;
            hours = String.valueOf(m / 60);
            minutes = String.valueOf(m % 60);
            seconds = seconds % 60;
            secondsText = String.valueOf(seconds);

            competitionSongAdapter.setStatus(1);
        }
        else if (now < currentCompetition.mJoinEnd) {
            calendar.setTime(new Date(currentCompetition.mJoinEnd));
            days = ResourceManager.getInstance().getString(R.string.applying) + "，" + calendar.get(Calendar.HOUR_OF_DAY) +
                    ResourceManager.getInstance().getString(R.string.hour_dead_line);
            int seconds = (int) ((currentCompetition.mJoinEnd - now) / 1000);
            int m = seconds / 60;
            hours = String.valueOf(m / 60);
            minutes = String.valueOf(m % 60);
            seconds = seconds % 60;
            secondsText = String.valueOf(seconds);

            competitionSongAdapter.setStatus(2);
        }
        else {
            days = ResourceManager.getInstance().getString(R.string.apply_dead_line) + "，" +  ResourceManager.getInstance().getString(R.string.come_next_time);
            hours = minutes = secondsText = "00";

            competitionSongAdapter.setStatus(3);
        }

        applyDateText.setText(days);

        countdownHourText.setText(hours);
        countdownMinuteText.setText(minutes);
        countdownSecondText.setText(secondsText);
    }

    /**
     * Starts a thread that posts message 1 to timerHandler and then sleeps one second, until
     * countdownRunning is cleared or the thread is interrupted; handleMessage turns each message
     * into a refreshCountdown call.
     */
    private void startCountdown() {
        countdownRunning = true;
        countdownThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (countdownRunning) {
                    try {
                        if (!Thread.currentThread().isInterrupted()) {
                            Message msg = Message.obtain(timerHandler, 1);
                            msg.sendToTarget();
                            Thread.sleep(1000);
                        }
                        else {
                            break;
                        }
                    }
                    catch (InterruptedException e) {
                        countdownRunning = false;
                        e.printStackTrace();
                    }
                }
            }
        });

        countdownThread.start();
    }

    /**
     * Clears the flag and interrupts a live thread so it leaves its one-second sleep at once
     * rather than posting one more tick.
     */
    private void stopCountdown() {
        countdownRunning = false;
        if (countdownThread == null) {
            return;
        }

        if (countdownThread != null && countdownThread.isAlive()) {
            countdownThread.interrupt();
        }
    }

    /**
     * Binds the views, builds the tabs, and gives both recycler views the same fixed height and
     * the same list adapter setup; the handler is created here, so the countdown cannot run before
     * initView.
     */
    private void initView() {

        scrollView = (ScrollView)findViewById(R.id.activity_good_voice_competition_scrollview);

        titleText = (TextView) findViewById(R.id.include_title_tv);
        titleText.setText(ResourceManager.getInstance().getString(R.string.all_area));
        detailText = (TextView) findViewById(R.id.color_tv);
        detailText.setText(ResourceManager.getInstance().getString(R.string.change_zone));
        topicText = (TextView) findViewById(R.id.activity_good_voice_competition_title_layout_topic);
        applyDateText = (TextView) findViewById(R.id.activity_good_voice_competition_apply_date);
        countdownHourText = (TextView) findViewById(R.id.activity_good_voice_competition_count_down_hour);
        countdownMinuteText = (TextView) findViewById(R.id.activity_good_voice_competition_count_down_minute);
        countdownSecondText = (TextView) findViewById(R.id.activity_good_voice_competition_count_down_second);
        leftPlacesText = (TextView) findViewById(R.id.activity_good_voice_competition_left_places);
        leftPlacesText.setText(ResourceManager.getInstance().getString(R.string.left_places));
        detailText.setOnClickListener(this);

        setupSegmentedGroup();

        noDataView = (NoDataView2) findViewById(R.id.no_data_view);
        noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.publish_song_to_PK));

        // Height taken up above the lists: status bar plus action bar plus 48dp plus 52dp. Example
        // at density 3 with a 72px status bar and 168px action bar: 72 + 168 + 144 + 156 = 540px,
        // so on a 1920px screen each list is 1380px tall.
        int cons = ScreenUtils.getStatusBarHeight(this) + ScreenUtils.getActionBarSize(this) + ScreenUtils.dipToPx(this, 48.0F) + ScreenUtils.dipToPx(this, 52.0F);

        final int recycleHeight = ScreenUtils.getScreenHeight(HSingApplication.getInstance()) - cons;

        RelativeLayout.LayoutParams params;
        LinearLayoutManager layoutMgr;

        competitionRecycler = (ScrollRecyclerView) findViewById(R.id.recycler_view1);
        params = (RelativeLayout.LayoutParams)competitionRecycler.getLayoutParams();
        params.height = recycleHeight;
        competitionRecycler.setScrollView(scrollView);
        competitionRecycler.setListViewMaxTop(cons);
        competitionRecycler.setHasFixedSize(true);
        layoutMgr = new LinearLayoutManager(this);
        competitionRecycler.setLayoutManager(layoutMgr);
        competitionSongs = new ArrayList<GoodVoiceSongItem>();
        // Both adapters hold the same ArrayList objects that onMySongList and onSimpleResult
        // change, so each change is followed by a notify call on the matching adapter.
        competitionSongAdapter = new GoodVoiceAdapter(competitionSongs, this, this, this);
        competitionRecycler.setAdapter(competitionSongAdapter);

        appliedRecycler = (ScrollRecyclerView) findViewById(R.id.recycler_view2);
        params = (RelativeLayout.LayoutParams)appliedRecycler.getLayoutParams();
        params.height = recycleHeight;
        appliedRecycler.setScrollView(scrollView);
        appliedRecycler.setListViewMaxTop(cons);
        appliedRecycler.setHasFixedSize(true);
        layoutMgr = new LinearLayoutManager(this);
        appliedRecycler.setLayoutManager(layoutMgr);
        appliedSongs = new ArrayList<GoodVoiceSongItem>();
        appliedSongAdapter = new GoodVoiceCompetitionAdapter(appliedSongs, this, this);
        appliedRecycler.setAdapter(appliedSongAdapter);

        rankValueText = (TextView) findViewById(R.id.activity_good_voice_competition_rank_value);
        rateValueText = (TextView) findViewById(R.id.activity_good_voice_competition_rate_value);
        judgeButton = (Button) findViewById(R.id.activity_good_voice_competition_judge);
        judgeButton.setText(ResourceManager.getInstance().getString(R.string.be_a_judge));
        judgeButton.setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);

        timerHandler = new Handler(this);

        TextView tv = (TextView)findViewById(R.id.activity_good_voice_competition_rank);
        tv.setText(ResourceManager.getInstance().getString(R.string.curr_rank));

        tv = (TextView)findViewById(R.id.activity_good_voice_competition_rate);
        tv.setText(ResourceManager.getInstance().getString(R.string.curr_score));
    }

    /**
     * Requests one page of the user's songs: join 0 uses competitionPage and any other value uses
     * appliedPage, each with 20 as the third argument.
     */
    private void loadSongs(int join) {
        int offset = 20;
        if (join == 0) {
            GoodVoiceManager.getInstance().requestMySongList(join, competitionPage, offset);
        }
        else {
            GoodVoiceManager.getInstance().requestMySongList(join, appliedPage, offset);
        }
    }

    /**
     * Enters the given song into the current game; the outcome is handled in onSimpleResult. Only
     * reached from a row tap, after the lists have loaded.
     */
    private void submitSong(int songId) {
        GoodVoiceManager.getInstance().joinGame(currentCompetition.mGameId, songId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_voice_competition);

        ToolbarHelper.setCustomTitleView(getToolbar(), this, ToolbarHelper.createTwoLineTitle(getToolbar(), "", ""),
                getResources().getDrawable(R.drawable.selector_ab_back_btn), backListener);

        // The manager listener is added before the media service check, so it is also in place
        // when the activity finishes early; onDestroy removes it in both cases.
        GoodVoiceManager.getInstance().addListener(this);

        mediaService = HSingApplication.getInstance().getMediaService();
        if (mediaService == null) {
            finish();
            return;
        }

        mediaService.addListener(this);
        mediaService.setPlaybackListener(this);

        initView();

        loadAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a blank, disabled menu item that is always shown in the action bar.
        MenuItem mi = menu.add(Menu.NONE, R.id.filter_id, Menu.NONE, "    ");
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mi.setEnabled(false);
        return true;
    }

    /**
     * Tears down in order: manager listener, countdown thread, then pending handler messages so no
     * queued tick runs refreshCountdown afterwards. Playback is stopped only when an inline player
     * is open, and both song lists are emptied and dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        GoodVoiceManager.getInstance().removeListener(this);
        stopCountdown();
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            // With the handler null, refreshCountdown returns at once if it is still reached.
            timerHandler = null;
        }

        if (mediaService != null) {
            if (playingSong != null && playingSong.mShowingPlayer) {
                mediaService.stopPlayback();
            }
            mediaService.removeListener(this);
            mediaService.removePlaybackListener(this);
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (competitionSongs != null) {
            competitionSongs.clear();
            competitionSongs = null;
        }
        if (appliedSongs != null) {
            appliedSongs.clear();
            appliedSongs = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (isFinishing()) {
            return true;
        }
        switch (msg.what) {
            case 1:
                refreshCountdown();
                break;
        }

        return false;
    }

    @Override
    public void onLoadMore(int type) {
        loadSongs(type);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        switch (id) {
            case R.id.radio_btn_1:
                if (competitionSongs == null || competitionSongs.size() == 0) {
                    competitionRecycler.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.publish_song_to_PK));
                }
                else {
                    competitionRecycler.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }
                appliedRecycler.setVisibility(View.GONE);

                break;
            default:
                if (appliedSongs == null || appliedSongs.size() == 0) {
                    appliedRecycler.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_works_in_competition));
                }
                else {
                    appliedRecycler.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }
                competitionRecycler.setVisibility(View.GONE);

                // mShowingPlayer is forced to true first because onItemClick flips it for this
                // position. The flip then always lands on false, so the inline player closes,
                // playback stops, and no new item is handed to the service.
                if (playingSong != null) {
                    playingSong.mShowingPlayer = true;
                    onItemClick(R.id.list_item_good_voice_competition_top_layout, playingPosition);
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.color_tv:
                if (currentCompetition != null && !TextUtils.isEmpty(currentCompetition.mDetailUrl)) {
                    Intent intent = new Intent(GoodVoiceCompetitionActivity.this, BaseWebViewActivity.class);
                    intent.putExtra("actionbar_title", ResourceManager.getInstance().getString(R.string.game_detail));
                    intent.putExtra("base_webview_url", currentCompetition.mDetailUrl);
                    startActivity(intent);
                }
                break;
            case R.id.activity_good_voice_competition_judge:
                // Closes any open inline player with the same forced toggle used when switching
                // tabs, then opens the rating screen.
                if (playingSong != null) {
                    playingSong.mShowingPlayer = true;
                    onItemClick(R.id.list_item_good_voice_competition_top_layout, playingPosition);
                }
                startActivity(new Intent(GoodVoiceCompetitionActivity.this, GoodVoiceRateActivity.class));
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (b) {
            seekBar.setProgress(i);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks once when the finger is lifted, to the bar's final progress.
        mediaService.seekTo(seekBar.getProgress());
    }

    @Override
    public void onCurrentItem(SongFriendsCircleItem song) {

    }

    @Override
    public void onNextItem(SongFriendsCircleItem item) {

    }

    @Override
    public void onPreviousItem(SongFriendsCircleItem song) {

    }

    @Override
    public void onProgress(int currTime) {
        if (playingSong == null) {
            return;
        }
        playingSong.mCurrTime = currTime;
        competitionSongAdapter.notifyItemChanged(playingPosition);
    }

    @Override
    public void onPauseChanged(boolean paused) {
        if (playingSong == null) {
            return;
        }
        playingSong.mIsPlaying = !paused;
        competitionSongAdapter.notifyItemChanged(playingPosition);
    }

    @Override
    public void onCompleted() {
        if (playingSong == null) {
            return;
        }
        playingSong.mIsPlaying = false;
        competitionSongAdapter.notifyItemChanged(playingPosition);
    }

    @Override
    public void onStopped() {

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        mediaService.addListener(this);
        mediaService.setPlaybackListener(this);
        if (currentCompetition != null) {
            startCountdown();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mediaService.removeListener(this);

        if (playingSong != null && playingSong.mShowingPlayer) {
            // The row's mShowingPlayer is true here, so the toggle in onItemClick turns it off and
            // playback stops there.
            onItemClick(R.id.list_item_good_voice_competition_top_layout, playingPosition);
            mediaService.pauseOrResume(true);
        }

        stopCountdown();
    }

    @Override
    public void onItemClick(int actionType, int position) {
        switch (actionType) {
            case R.id.list_item_good_voice_competition_btn:
                // The position indexes the first list, whose adapter reports this action.
                selectedSong = competitionSongs.get(position);

                if (selectedSong != null && selectedSong.mSongItem != null) {
                    submitSong(selectedSong.mSongItem.mSong.getSongId());
                }
                break;
            case R.id.list_item_good_voice_competition_top_layout:

                // Flips the player at this position and closes it on every other row, so at most
                // one row shows a player. Example: tapping row 2 twice opens then closes it;
                // tapping row 3 afterwards closes row 2 and opens row 3.
                playingPosition = position;
                GoodVoiceSongItem item;
                for (int i = 0; i < competitionSongs.size(); i++) {
                    item = competitionSongs.get(i);
                    if (i == position) {
                        playingSong = item;
                        item.mShowingPlayer = !item.mShowingPlayer;
                    }
                    else {
                        item.mShowingPlayer = false;
                    }
                }
                competitionSongAdapter.notifyDataSetChanged();

                // Playback stops on every toggle; a new song is set only when the tapped row was
                // opened.
                mediaService.stopPlayback();

                if (playingSong.mShowingPlayer) {
                    NotificationHelper.cancelNotification(NotificationHelper.MUSIC_NOTIFY_ID);
                    // Clears the service playlist and music notification before handing over the
                    // single song, with its cover hidden.
                    mediaService.setPlaylist(null);
                    mediaService.setCurrentItem(playingSong.mSongItem);

                    mediaService.setShowCover(false);
                }

                break;
            case R.id.list_item_good_voice_competition_applyed_top_layout:
                // Collects the id of every entered song and passes the tapped position with them,
                // so the song screen opens at that song within the whole list.
                ArrayList<SongFriendsCircleItem> songList = new ArrayList<SongFriendsCircleItem>();
                for (GoodVoiceSongItem s : appliedSongs) {
                    songList.add(s.mSongItem);
                }

                ArrayList<Integer> songIds = new ArrayList<Integer>();

                for (int i = 0; i < songList.size(); i++) {
                    songIds.add(songList.get(i).mSong.SongId);
                }

                Intent intent1 = new Intent(this, FriendsSongActivity.class);
                intent1.putExtra("extra_ids", songIds);
                intent1.putExtra("extra_position", position);
                startActivity(intent1);
                break;
            case R.id.list_item_good_voice_competition_music_layout_control_btn:
                mediaService.togglePause();
                break;
        }
    }

    @Override
    public void onProgress(long songId, long process, long totalTime, String hash) {
        if (playingSong == null || playingSong.mSongItem.mSong.getSongId() != songId) {
            return;
        }
        playingSong.mProgress = (int)(process * 8 / 112);
        playingSong.mTotalTime = (int)(totalTime * 8 / 112);
        competitionSongAdapter.notifyItemChanged(playingPosition);
    }

    @Override
    public void onFinished(long songId, boolean result) {

    }

    @Override
    public void onCurrentGameInfo(boolean result, int code, String errorMsg, GoodVoicePastRankItem item) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (result) {
            currentCompetition = item;
            // Example: server time 1,000,500 and phone time 1,000,000 give 500, which
            // refreshCountdown adds to the phone clock.
            serverTimeOffset = currentCompetition.mNow - System.currentTimeMillis();
            ToolbarHelper.setCustomTitleView(getToolbar(), this, ToolbarHelper.createTwoLineTitle(getToolbar(), currentCompetition.mType, currentCompetition.mSubType),
                    getResources().getDrawable(R.drawable.selector_ab_back_btn), backListener);
            detailText.setText(ResourceManager.getInstance().getString(R.string.check_detail));
            titleText.setTextColor(getResources().getColor(R.color.font_black));
            titleText.setText(String.valueOf(currentCompetition.mTitle));
            topicText.setText(String.valueOf(currentCompetition.mDetail));

            // Example: 50 allowed and 32 joined show 18 places left.
            leftPlacesText.setText(String.valueOf(currentCompetition.mMaxPlayers - currentCompetition.mNumPlayers));
            //判断  mDetailUrl  ，如果有的话  显示按钮  细节
            if (TextUtils.isEmpty(currentCompetition.mDetailUrl)) {
                detailText.setVisibility(View.GONE);
            }

            // The flag check keeps a repeated reply from starting a second countdown thread.
            if (!countdownRunning) {
                startCountdown();
            }
        }
    }

    @Override
    public void onGameList(boolean result, int code, String errorMsg, ArrayList<RecomModule> modules, GoodVoicePastRankItem item) {

    }

    @Override
    public void onGameRankList(boolean success, int code, String message, GoodVoicePastRankItem rankItem, ArrayList<GoodVoiceRankItem> datalist, int chkTime) {

    }

    @Override
    public void onMySongList(boolean result, int code, String errorMsg, ArrayList<GoodVoiceSongItem> songs, int join) {
        // After finishing the lists may already be cleared and dropped by onDestroy, so late
        // replies are ignored.
        if (isFinishing()) {
            return;
        }
        if (result) {
            if (join == 0) {
                if (competitionPage == 0) {
                    competitionSongs.clear();
                }
                competitionSongs.addAll(songs);
                competitionSongAdapter.notifyDataSetChanged();
                competitionPage += 20;

                // An empty page sets the adapter's loading flag.
                if (songs.size() == 0) {
                    competitionSongAdapter.setLoading(true);
                }

                if (segmentedGroup.getCheckedRadioButtonId() != R.id.radio_btn_1) {
                    return;
                }

                if (competitionSongs.size() != 0) {
                    noDataView.setVisibility(View.GONE);
                    competitionRecycler.setVisibility(View.VISIBLE);
                }
                else {
                    noDataView.setVisibility(View.VISIBLE);
                    competitionRecycler.setVisibility(View.GONE);
                }
            }
            else {
                if (appliedPage == 0) {
                    appliedSongs.clear();
                }

                appliedSongs.addAll(songs);
                appliedSongAdapter.notifyDataSetChanged();

                appliedPage += 20;


                if (segmentedGroup.getCheckedRadioButtonId() != R.id.radio_btn_2) {
                    return;
                }

                if (appliedSongs.size() != 0) {
                    noDataView.setVisibility(View.GONE);
                    appliedRecycler.setVisibility(View.VISIBLE);
                }
                else {
                    noDataView.setVisibility(View.VISIBLE);
                    appliedRecycler.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onSongFriendsItem(boolean result, int code, String err, SongFriendsCircleItem item) {

    }

    @Override
    public void onSimpleResult(boolean result, int code, String errMsg) {
        if (result) {
            loadRankList();
            selectedSong.mStatus = 2;
            selectedSong.mSubType = currentCompetition.mSubType;
            appliedSongs.add(0, selectedSong);

            appliedSongAdapter.notifyDataSetChanged();
            competitionSongs.remove(selectedSong);
            // One song left the first list and one joined the other, so each page value moves by
            // one in the matching direction.
            competitionPage--;
            appliedPage++;
            competitionSongAdapter.notifyDataSetChanged();
            segmentedGroup.check(R.id.radio_btn_2);
        }
        else {
            if (code == 10201 || code == 10208) {
                ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.no_join));
            }
            else if (code == 10203) {
                ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.player_exceed));
            }
            else if (code == 10204) {
                ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.duplicate_song));
            }
            else {
                ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            }
        }
    }

    @Override
    public void onSongRated(boolean success, int code, String message, int score, int rank) {

    }

    @Override
    public void onMyRateResult(boolean result, int code, String errMsg, int rate, int rank) {
        if (result) {
            rankValueText.setText(String.valueOf(rank));
            rateValueText.setText(String.valueOf(rate));

            Drawable drawable = getResources().getDrawable(R.drawable.star_yellow_small);
            drawable.setBounds(0, 0, ScreenUtils.dipToPx(getApplicationContext(), 12.0F), ScreenUtils.dipToPx(getApplicationContext(), 12.0F));


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rateValueText.setCompoundDrawablesRelative(drawable, null, null, null);
            } else {
                rateValueText.setCompoundDrawables(drawable, null, null, null);
            }
            rateValueText.setGravity(Gravity.NO_GRAVITY);
        }
        else {
            rateValueText.setCompoundDrawables(null, null, null, null);
            rateValueText.setGravity(Gravity.CENTER);
            if (code == 10206) {
                rankValueText.setText(ResourceManager.getInstance().getString(R.string.wait_to_rate));
                rateValueText.setText(ResourceManager.getInstance().getString(R.string.wait_to_rate));
            }
            else if (code == 10210) {
                rankValueText.setText(ResourceManager.getInstance().getString(R.string.player_not_exists));
                rateValueText.setText(ResourceManager.getInstance().getString(R.string.player_not_exists));
            }
        }
    }

    @Override
    public void onIntResult(boolean result, int code, String errMsg, int value) {
        if (result) {
            if (currentCompetition != null) {
                leftPlacesText.setText(String.valueOf(currentCompetition.mMaxPlayers - value));
            }
        }
    }
}
