/*
 * Shows one accompaniment track: its name, singer, size, tags, sing count, a download/sing button
 * and two ranking tabs, and sends the user into the singing screen. The Song comes either from the
 * "song" intent extra or, given only an "accompany_id", from MusicInfoFetcher, whose result
 * returns as event 3002 and is bound in onEvent. After binding, download progress from
 * SongDownloadManager keeps the button state current. VIP tracks first go through a permission
 * check and possibly a purchase dialog; results for requests tagged with source 5 come back
 * through the ListenHistoryManager callbacks. A one-second handler message guards against
 * launching the singing screen twice.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.SongListener;
import com.quavovo.hsing.fragment.SongRankFragment;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.model.ListenerItem;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ListenHistoryManager;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SongDownloadManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.BuyOptionsDialog;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogFactory;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.SpaceTabLayout2;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with EventBus, SongDownloadManager and ListenHistoryManager, and onDestroy
 * removes it from each of them.
 */
public class SongActivity extends SearchSongActionBarActivity
        implements SongListener,
        ListenHistoryManager.ListenHistoryListener,
        View.OnClickListener,
        EventBus.EventSubscriber,
        SpaceTabLayout2.OnTabClickListener,
        ViewPager.OnPageChangeListener {
    private TextView nameView;
    private TextView singerView;
    private TextView sizeView;
    private TextView stateView;
    private TextView originView;
    private TextView vipView;
    private TextView versionView;
    private TextView countView;
    private ProgressBar progressBar;

    /**
     * Recomputed by updateStateButton from the download state; true only when the state is neither
     * 0 nor 2.
     */
    private boolean isPlayable = false;

    private ArrayList<Fragment> fragments;
    private ViewPager viewPager;
    private SpaceTabLayout2 tabLayout;

    private int accompanyId;
    private Song song;

    private BuyOptionsDialog buyDialog;
    private ConfirmDialog accompanyCoinDialog;
    private ConfirmDialog noCoinDialog;
    private ConfirmDialog ticketDialog;
    private ConfirmDialog noTicketDialog;

    /**
     * Cleared by startSinging and set back by the handler message one second later, so taps in
     * between do nothing.
     */
    private boolean canLaunch = true;
    private Handler handler;

    /**
     * Passes the current Song to KMusicActivity and posts message 0 with a 1000 ms delay; until it
     * arrives, further calls return at once. It relies on handler, which onCreate creates before
     * any click can arrive.
     */
    private void startSinging() {
        if (!canLaunch) {
            return;
        }
        canLaunch = false;
        Intent intent = new Intent(this, KMusicActivity.class);
        intent.putExtra("song", song);
        ActivityNavigator.startIntent(intent);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Builds two SongRankFragment pages that differ only in extra_from_type: 1 for the works-rank
     * tab and 2 for the chorus-rank tab, matching the order of the tab titles. Tab clicks move the
     * pager in onTabSelected, and page changes move the tab in onPageSelected.
     */
    private void setupTabs() {
        fragments = new ArrayList<>();
        tabLayout = findViewById(R.id.activity_song_tablayout);

        ArrayWheelAdapter adapter = new ArrayWheelAdapter(new String[]{
                ResourceManager.getInstance().getString(R.string.item_song_works_rank_tab),
                ResourceManager.getInstance().getString(R.string.item_song_chorus_rank_tab)
        }, R.dimen.line_198px);
        tabLayout.setAdapter(adapter);
        tabLayout.setOnTabClickListener(this);

        SongRankFragment songRankFragment = new SongRankFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("extra_from_type", 1);
        if (song != null) {
            bundle1.putSerializable("extra_music", song);
        }
        songRankFragment.setArguments(bundle1);
        fragments.add(songRankFragment);

        SongRankFragment chorusRankFragment = new SongRankFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("extra_from_type", 2);
        if (song != null) {
            bundle2.putSerializable("extra_music", song);
        }
        chorusRankFragment.setArguments(bundle2);
        fragments.add(chorusRankFragment);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        // A limit equal to the page count (2) keeps both rank fragments alive when the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
    }

    /**
     * Download state 0 shows the orange "choose song" outline, 2 shows the progress bar with the
     * stored progress, and any other value (for example 1, set when the file exists) shows the
     * filled sing button and marks the song playable.
     */
    private void updateStateButton() {
        if (song.getDownloadState() == 0) {
            progressBar.setVisibility(View.INVISIBLE);
            stateView.setText(ResourceManager.getInstance().getString(R.string.choose_song));
            stateView.setTextColor(getResources().getColor(R.color.orange));
            stateView.setBackgroundResource(R.drawable.selector_orange_btn_stroke);
            isPlayable = false;
        } else if (song.getDownloadState() == 2) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(song.getDownloadProgress());
            stateView.setText(ResourceManager.getInstance().getString(R.string.downloading));
            stateView.setTextColor(getResources().getColor(R.color.downloading));
            stateView.setBackgroundColor(getResources().getColor(R.color.transparent));
            isPlayable = false;
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            stateView.setTextColor(getResources().getColor(R.color.pure_white));
            stateView.setText(ResourceManager.getInstance().getString(R.string.k_song));
            stateView.setBackgroundResource(R.drawable.selector_orange_click_btn);
            isPlayable = true;
        }
    }

    /**
     * Fills every header view from the song and then builds the button state and the tabs. It runs
     * once per screen, either from onCreate or from the first 3002 event, because onEvent ignores
     * events once a song is set.
     */
    private void bindSongInfo() {
        nameView.setText(song.songName + "");

        // Bytes are divided by 1024 twice, so 5,242,880 bytes becomes 5120 KB and then 5.0,
        // formatted with the literal suffix as "5.00M".
        float kbSize = song.getSongSize() / 1024f;
        String sizeText = new DecimalFormat("##0.00M").format(kbSize / 1024f);
        sizeView.setText(sizeText);

        singerView.setText(song.getSinger() + "");

        if (song.isVipSong()) {
            vipView.setVisibility(View.VISIBLE);
        } else {
            vipView.setVisibility(View.GONE);
        }

        // The original-music label is hidden for one configured app name, even when the song has
        // an original track.
        if (song.hasOrig() && !ApiConfig.appName.equals("wekara")) {
            originView.setVisibility(View.VISIBLE);
        } else {
            originView.setVisibility(View.GONE);
        }

        if (song.showTag == 1) {
            versionView.setVisibility(View.VISIBLE);
            int rid = (song.copyright != 0) ? R.drawable.v_copyright : R.drawable.v_internet;
            Drawable image = getResources().getDrawable(rid);
            image.setBounds(0, 0, ScreenUtils.dipToPx(11.33f), ScreenUtils.dipToPx(11.33f));
            // From API 17 the relative variant puts the icon at the start edge, which follows
            // right-to-left layouts; older versions fall back to the left edge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                versionView.setCompoundDrawablesRelative(image, null, null, null);
            } else {
                versionView.setCompoundDrawables(image, null, null, null);
            }
            versionView.setCompoundDrawablePadding(ScreenUtils.dipToPx(4.0f));
            versionView.setText(song.tag);
        } else {
            versionView.setVisibility(View.GONE);
        }

        // Locale.US keeps the digits of the count in Western form whatever the device locale is.
        countView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.sing_count_d), song.getCount()));

        updateStateButton();
        setupTabs();
    }

    /**
     * Only stateView gets a click listener, so onClick handles taps on the download/sing button
     * alone.
     */
    private void initView() {
        nameView = findViewById(R.id.activity_song_name_tv);
        vipView = findViewById(R.id.activity_song_vip_tv);
        vipView.setText(ResourceManager.getInstance().getString(R.string.vip_tag));
        originView = findViewById(R.id.origin_music_tv);
        originView.setText(ResourceManager.getInstance().getString(R.string.original_music));
        sizeView = (TextView) findViewById(R.id.activity_song_size_tv);
        singerView = (TextView) findViewById(R.id.activity_song_singer_tv);
        progressBar = (ProgressBar) findViewById(R.id.activity_song_progressbar);
        stateView = (TextView) findViewById(R.id.activity_song_state_tv);
        versionView = (TextView) findViewById(R.id.version_tv);
        countView = (TextView) findViewById(R.id.count_tv);

        stateView.setOnClickListener(this);
    }

    /**
     * Reports the detail-page access event; when this runs is decided by the base class.
     */
    @Override
    protected void isActivityAlive() {
        Analytics.reportTypedEvent("singsong_acc_detail_access", "");
    }

    /**
     * Reports the detail-page exit event; when this runs is decided by the base class.
     */
    @Override
    protected void unregisterLogoutReceiver() {
        Analytics.reportTypedEvent("singsong_acc_detail_out", "");
    }

    /**
     * Does nothing until a song is bound. A VIP song shows a loading dialog and asks for
     * permission with source 5, and the answer arrives in onCheckPermissionResult. A non-VIP song
     * starts singing unless it is not yet playable and five or more songs are pending; for
     * example, six pending songs and a state-0 song give the "load more" toast instead.
     */
    @Override
    public void onClick(View v) {
        if (song == null) {
            return;
        }

        ArrayList<Song> pendingSongs = SongDownloadManager.getInstance().getPendingSongs();
        if (song.isVipSong()) {
            LoadingDialog2.show(this, R.string.loading);
            ListenHistoryManager.getInstance().checkMusicPermission(song.getMusicId(), 0, 5);
        } else {
            // A null pending list counts the same as a short one and lets the launch go ahead.
            if (isPlayable || pendingSongs == null || pendingSongs.size() <= 4) {
                startSinging();
            } else {
                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.load_more_tip));
            }
        }
        Analytics.reportTypedEvent("singsong_acc_detail_singclick", "");
    }

    /**
     * Registers for event 3002 before any fetch starts so the reply cannot be missed. With no song
     * extra and an accompany_id of 0, it shows an error toast and finishes before the handler is
     * created, which is why onDestroy checks handler for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.song, backListener);
        EventBus.getInstance().register(this, new int[]{3002});
        ListenHistoryManager.getInstance().addListener(this);

        Intent intent = getIntent();
        song = (Song) intent.getSerializableExtra("song");

        initView();

        // A song passed in the intent is bound immediately; with only an id, binding and the
        // download listener wait until onEvent receives the fetched song.
        if (song == null) {
            accompanyId = intent.getIntExtra("accompany_id", 0);
            if (accompanyId == 0) {
                ToastUtils.showText(this.getApplicationContext(), ResourceManager.getInstance().getString(R.string.error));
                finish();
                return;
            } else {
                MusicInfoFetcher.fetch(accompanyId);
            }
        } else {
            bindSongInfo();
            SongDownloadManager.getInstance().addListener(this);
        }

        // Re-enables launching the singing screen after the delay set in startSinging()
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                canLaunch = true;
            }
        };
    }

    /**
     * Unregisters every listener added in onCreate or onEvent, closes any dialog still open, and
     * drops pending handler messages so no delayed message arrives after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        SongDownloadManager.getInstance().removeListener(this);
        ListenHistoryManager.getInstance().removeListener(this);
        LoadingDialog2.dismiss();

        if (buyDialog != null) {
            buyDialog.dismiss();
            buyDialog = null;
        }
        if (ticketDialog != null) {
            ticketDialog.dismiss();
            ticketDialog = null;
        }

        if (noTicketDialog != null) {
            noTicketDialog.dismiss();
            noTicketDialog = null;
        }
        if (accompanyCoinDialog != null) {
            accompanyCoinDialog.dismiss();
            accompanyCoinDialog = null;
        }
        if (noCoinDialog != null) {
            noCoinDialog.dismiss();
            noCoinDialog = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Keeps the tab highlight in step when the user swipes the pager.
     */
    @Override
    public void onPageSelected(int i) {
        tabLayout.setCurrentItem(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * The guide popup appears only the first time the window gains focus while the preference is
     * still true, which is its default; the flag is then written false so it never shows again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && AppPrefs.getInstance().getBoolean("is_show_guide_music", true)) {
            PopupDialogManager.getInstance().showDialog(this, Gravity.TOP | Gravity.END, ScreenUtils.dipToPx(6.67f), ScreenUtils.dipToPx(70.0f), 5, R.string.guide_sing_other);
            AppPrefs.getInstance().putBoolean2("is_show_guide_music", false);
        }
    }

    /**
     * The loading dialog is closed before filtering, so any permission answer ends it, but only
     * requests tagged with source 5 by onClick are acted on. With a ticket the song starts at
     * once; otherwise the purchase options dialog is shown.
     */
    @Override
    public void onCheckPermissionResult(boolean success, boolean ticket, int songId, int from) {
        LoadingDialog2.dismiss();
        if (from != 5) {
            return;
        }

        if (!success) {
            return;
        }
        if (ticket) {
            startSinging();
        } else {
            final UserInfo userInfo = UserInfoManager.getInstance().getCurrentUser();
            // The dialog and its listener are built once and reused, so the listener keeps the
            // user object read on that first build.
            if (buyDialog == null) {
                buyDialog = new BuyOptionsDialog(this, song.isVipSong(), song.hasOrig());
                buyDialog.setListener(new BuyOptionsDialog.Listener() {
                    @Override
                    public void onOptionClick(BuyOptionsDialog dialog, int id) {
                        switch (id) {
                            case R.id.buy_accompany_tv:
                                // Buying with coins needs a balance strictly above 10; a balance
                                // of exactly 10 shows the no-coin dialog instead.
                                if (userInfo.balance > 10) {
                                    if (accompanyCoinDialog == null) {
                                        accompanyCoinDialog = DialogFactory.buildConfirmDialog(SongActivity.this, R.string.buy_accompany_coin_sure, 1, song.getMusicId(), 0, 5);
                                    }
                                    accompanyCoinDialog.show();
                                } else {
                                    if (noCoinDialog == null) {
                                        noCoinDialog = DialogFactory.buildCoinDialog(SongActivity.this);
                                    }
                                    noCoinDialog.show();
                                }
                                dialog.dismiss();
                                break;
                            case R.id.buy_with_ticket_tv:
                                // At least one music ticket opens the ticket confirmation; with
                                // zero the VIP dialog is shown.
                                if (userInfo.mMusicTicketNum >= 1) {
                                    if (ticketDialog == null) {
                                        ticketDialog = DialogFactory.buildConfirmDialog(SongActivity.this, R.string.buy_ticket_sure, 2, song.getMusicId(), 0, 5);
                                    }
                                    ticketDialog.show();
                                } else {
                                    if (noTicketDialog == null) {
                                        noTicketDialog = DialogFactory.buildVipDialog(SongActivity.this);
                                    }
                                    noTicketDialog.show();
                                }
                                dialog.dismiss();
                                break;
                            // Opens the membership page in the in-app web view.
                            case R.id.open_vip_tv:
                                Intent intent = new Intent(SongActivity.this, BaseWebViewActivity.class);
                                intent.putExtra("base_webview_url", ApiConfig.memberUrl);
                                startActivity(intent);
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            }
            buyDialog.showDialog();
        }
    }

    /**
     * Only progress for the song on this screen updates the stored progress and the button.
     */
    @Override
    public void onSongProgress(int songId, int progress) {
        if (song != null && song.getSongId() == songId) {
            song.setDownloadProgress(progress);
            updateStateButton();
        }
    }

    /**
     * Copies state and progress from the changed song into this screen's Song when the ids match,
     * so the button follows downloads started elsewhere.
     */
    @Override
    public void onSongChanged(Song s, boolean add) {
        if (song != null && song.getSongId() == s.getSongId()) {
            song.setDownloadProgress(s.getDownloadProgress());
            song.setDownloadState(s.getDownloadState());
            updateStateButton();
        }
    }

    /**
     * Events are ignored while finishing and after a song is set, so only the first successful
     * 3002 reply binds the screen.
     */
    @Override
    public void onEvent(EventBus.EventMessage message) {
        if (isFinishing()) {
            return;
        }
        // A screen that already has its song ignores info fetched for another instance.
        if (song != null) {
            return;
        }

        switch (message.code) {
            case 3002:
                // A failed reply leaves song null, so a later 3002 event can still bind the
                // screen.
                if (message.handleError()) {
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.parse_error));
                } else if (message.success) {
                    song = (Song) message.data;
                    // An existing local file marks the song as downloaded (state 1), which
                    // updateStateButton treats as playable.
                    File file = new File(getSongFilePath(song));
                    if (file.exists()) {
                        song.setDownloadState(1);
                        isPlayable = true;
                    } else {
                        song.setDownloadState(0);
                    }
                    bindSongInfo();
                    SongDownloadManager.getInstance().addListener(this);
                }
                break;
        }
    }

    /**
     * Only purchases tagged with source 5 close the loading dialog; a successful purchase shows a
     * toast and starts singing, and a request failure or an unbought result does nothing more.
     */
    @Override
    public void onBuyMusicResult(boolean reqSuccess, boolean bought, int musicId, int from) {
        if (from != 5) {
            return;
        }
        LoadingDialog2.dismiss();
        if (reqSuccess) {
            if (bought) {
                ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.buy_in_success));
                startSinging();
            }
        }
    }

    /**
     * Listen-history callbacks are not used by this screen and are left empty.
     */
    @Override
    public void onSongListenHistory(int songId, int currentPage, int hasNext, boolean needClick, long price, ArrayList<ListenerItem> listenerList) {

    }

    @Override
    public void onMyListenHistory(int currentPage, int hasNext, boolean needClick, long price, ArrayList<ListenerItem> userList) {

    }

    @Override
    public void onNewListenNum(boolean reqSuccess, int musicId, int num) {

    }

    @Override
    public void onCachedListenHistory(boolean isClear, int musicId, int num, ArrayList<ListenerItem> listenerList) {

    }

    /**
     * Moves the pager to the tapped tab, mirroring onPageSelected.
     */
    @Override
    public void onTabSelected(int position) {
        viewPager.setCurrentItem(position);
    }


    /**
     * Songs with an original track use an "orig_" prefix; song id 42 maps to rootPath +
     * "orig_42.hsing" with an original and rootPath + "42.hsing" without.
     */
    public String getSongFilePath(Song song) {
        if (song.hasOrig()) {
            return ApiConfig.rootPath + "orig_" + song.getSongId() + ".hsing";
        } else {
            return ApiConfig.rootPath + song.getSongId() + ".hsing";
        }
    }

    /**
     * Loads song details off the main thread and delivers them only through an EventBus message
     * with code 3002, which onEvent receives.
     */
    public static class MusicInfoFetcher {
        public static void fetch(final int songId) {
            ThreadPoolManager.getInstance().executeLong(new Runnable() {
                @Override
                public void run() {
                    requestInfo(songId);
                }
            });
        }

        /**
         * Starts from a message marked unsuccessful, so every outcome is posted: success with the
         * parsed Song, a parse flag on bad JSON, or a network flag on a non-200 status.
         */
        private static void requestInfo(final int musicId) {
            final EventBus.EventMessage message = new EventBus.EventMessage(3002);
            message.success = false;

            HashMap<String, Object> param = new HashMap<>();
            param.put("action", "GetMusicInfo");
            param.put("musicId", musicId);
            param.put("uid", "" + HSingApplication.getInstance().getUid());
            param.put("token", HSingApplication.getInstance().getToken());
            ApiClient.request(ApiConfig.indexUrl, "GetMusicInfo", ApiClient.HttpMethod.POST, param, new ApiClient.Callback() {
                @Override
                public void onResult(int statusCode, String data, int start, Object tag) {
                    if (statusCode == 200) {
                        try {
                            // The song object is read from the "response_data" field of the JSON
                            // reply.
                            Song song = Song.parseToSong(new JSONObject(data).getJSONObject("response_data"));
                            message.success = true;
                            message.data = song;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            message.parseError = true;
                        }
                    } else {
                        message.netInvalid = true;
                    }
                    // Posting happens in every branch, so a subscriber always gets an answer and
                    // can react to failures as well as successes.
                    EventBus.getInstance().post(message);
                }
            }, 0, null);
        }
    }

}
