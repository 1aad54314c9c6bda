/*
 * Lets the user pick one of four recording pages and, on the two marking pages (indices 2 and 3),
 * mark lyric lines before handing the lyrics back through setResult. initViews reads the intent
 * extras, picks the first page and calls checkLocalSong. That either loads the lyrics at once or
 * starts a download whose completion reaches onSongChanged, which then calls loadLyrics.
 * loadLyrics builds one list per page, with pages 2 and 3 sharing a single list and selection
 * list, and prepareLyricFile then applies saved marks. In mode 1 or read-only mode the lyrics are
 * returned straight away; otherwise the start button goes through the permission checks, the
 * free-space check and, on the marking pages, saveLyrics before finishing.
 */
package com.quavovo.hsing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.LyricMarkAdapter;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.dialog.MessageDialogs;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.ResponseCallback;
import com.quavovo.hsing.event.SongListener;
import com.quavovo.hsing.listener.LyricMarkClickListener;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.service.HSingService;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.LyricFileUtils;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SongDownloadManager;
import com.quavovo.hsing.utils.StorageUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.KMusicMaskView;
import com.quavovo.hsing.views.LyricView2;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Registers itself as listener for the pager, check boxes, buttons, lyric rows, download manager,
 * service and handler messages, so every callback below works on this one instance's fields.
 */
public class LyricMarkActivity extends BasicUmengReportActivity implements LyricMarkClickListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener, ResponseCallback, SongListener, Handler.Callback {

    /**
     * Carries the decoded background bitmap as its drawable; onDestroy detaches it before the
     * bitmap is recycled.
     */
    private LinearLayout contentLayout;
    /**
     * Download overlay; its visibility is what the analytics hooks and onDurationReport use to
     * tell whether the song is still loading.
     */
    private KMusicMaskView maskView;
    private ViewPager viewPager;
    /**
     * Indexed by page: slot i holds the box for checkBoxIds[i], and its tag i is the page
     * onCheckedChanged moves to.
     */
    private CheckBox[] checkBoxes = new CheckBox[4];
    private TextView[] tabTexts = new TextView[4];
    /**
     * When true the lyric list is returned right after loading and the choose-type analytics are
     * skipped.
     */
    private boolean readLyricOnly;
    /**
     * One RecyclerView per page index, appended in index order by loadLyrics and looked up by
     * LyricPagerAdapter.
     */
    private ArrayList<RecyclerView> pageViews;
    /**
     * Drives the rotating tips on the mask: message 1 reposts itself every 3000 ms until onDestroy
     * clears the queue.
     */
    private Handler handler = new Handler(this);
    /**
     * adapters[2] and adapters[3] wrap the same list, so any change to a chorus line has to notify
     * both.
     */
    private LyricMarkAdapter[] adapters = new LyricMarkAdapter[4];
    /**
     * After loadLyrics, lyricLists[3] is the very same object as lyricLists[2].
     */
    private LinkedList<LyricObject>[] lyricLists = new LinkedList[4]; //四个页面的数据
    /**
     * Holds lines whose mIsSelected is true; slot 3 is slot 2's list, and the mark buttons empty
     * it after each use.
     */
    private LinkedList<LyricObject>[] selectedLists = new LinkedList[4]; //四个页面的选中数据
    /**
     * Taken out of the list while marking and put back at index 0 by finishWithLyrics; slot 3
     * shares slot 2's line.
     */
    private LyricObject[] dotLyrics = new LyricObject[4]; //开头的点点点
    /**
     * Number of lines in the shared chorus list whose mType is not 2; startRecording will not save
     * while it is zero.
     */
    private int markedCount = 0;//已打标数量
    private NoDataView2 noDataView;
    /**
     * Reused for every message dialog (low space, denied permission, the no_memory_2 download
     * message); each new one dismisses the one held before.
     */
    private MessageDialogs noMemoryDialog;
    private ConfirmDialog downloadDialog;
    private TextView startRecordingBtn;
    private Button markMineBtn; //我的处
    private Button markOursBtn; //我们的
    private Button cancelMarkBtn; //取消打表
    private View markBottomLayout;
    /**
     * Hidden when the download cannot start or fails; loadLyrics shows it outside mode 1.
     */
    private View contentLinearLayout;
    /**
     * Mode 1 hides the mark buttons, gives every line type 1 and returns the lyrics as soon as
     * they load.
     */
    private int mode;
    /**
     * Picks the first page together with mode, and is passed back unchanged in mode 1 or read-only
     * mode.
     */
    private int recordType;
    private Song song;
    private TextView tipView;
    private View tipLine;
    /**
     * Set by unregisterLogoutReceiver; once true, a finished download no longer reports event
     * 100075.
     */
    private boolean leaving;
    private ConfirmDialog finishDialog;
    /**
     * This order fixes the page index used everywhere: 0 and 1 start recording directly, 2 and 3
     * are the marking pages, and 1 and 3 need the camera.
     */
    private int[] checkBoxIds = {
            R.id.activity_lyric_mark_singer,
            R.id.activity_lyric_mark_mv,
            R.id.activity_lyric_mark_chrous,
            R.id.activity_lyric_mark_mv_chrous};
    private int[] tabTextIds = {
            R.id.activity_lyric_mark_singer_tv,
            R.id.activity_lyric_mark_mv_tv,
            R.id.activity_lyric_mark_chrous_tv,
            R.id.activity_lyric_mark_mvchrous_tv};
    /**
     * Index 0 to 3 of the shown page; set once in initViews and afterwards only by onPageSelected.
     */
    private int currentPage;
    private Bitmap background;
    /**
     * True only for song id 52794, which hides the two chorus tabs and cuts the pager to two
     * pages; checkLocalSong also skips the record-file check for that id.
     */
    private boolean isSpecialSong;
    /**
     * Cached from song in initViews and used to name the mark files.
     */
    private int songId;

    /**
     * @param file 歌词文件
     */
    private void applyLyricFile(File file) {
        // Applies the marks stored in file to the chorus list, refreshes both chorus adapters and
        // then adds the marked lines to markedCount. lyricLists[2] and lyricLists[3] are one list,
        // so both calls act on the same lines. markedCount is added to, not reset, so this is
        // meant to run once per load; e.g. 10 lines of which the file leaves 4 as type 1 or 3
        // raise it by 4.
        LyricFileUtils.applyLyricMarks(file, lyricLists[2], mode);
        LyricFileUtils.applyLyricMarks(file, lyricLists[3], mode);
        adapters[2].notifyDataSetChanged();
        adapters[3].notifyDataSetChanged();

        // Counting lyricLists[2] alone is enough; counting index 3 too would double the total
        // because it is the same list.
        for (int i = 0; i < lyricLists[2].size(); i++) {
            if (lyricLists[2].get(i).mType != 2) {
                markedCount++;
            }
        }
    }

    /**
     * Goes straight to loadLyrics only when the file from getSongPath exists and either the file
     * named by the bare song id under ApiConfig.rootPath exists or the id is 52794. Any other case
     * starts a download, reports the loading-page event and calls registerLogoutReceiver.
     */
    private void checkLocalSong() {
        File songFile = new File(getSongPath(song));
        File recordFile = new File(ApiConfig.rootPath + song.getSongId());
        if (songFile.exists()) {//歌曲本身存在
            if (!recordFile.exists() && song.getSongId() != 52794) {//录音文件不存在且不是特殊歌曲
                startDownload();
                Analytics.reportTypedEvent("record_loading_access", "");
                registerLogoutReceiver();
            } else {
                loadLyrics();
            }
        } else {
            startDownload();
            Analytics.reportTypedEvent("record_loading_access", "");
            registerLogoutReceiver();
        }
    }

    /**
     * Posts event 6605 only when HSingApplication.ready is set, then returns RESULT_CANCELED with
     * no data.
     */
    private void cancelAndExit() {
        if (HSingApplication.ready)
            EventBus.getInstance().post(new EventBus.EventMessage(6605));
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * 加载数据
     */
    private void loadLyrics() {
        // Marks the song as state 1, which the start button and confirmExit treat as downloaded,
        // builds the page lists and views, and ends in prepareLyricFile. Pages 0, 1 and 2 each
        // load their own list; page 3 reuses page 2's list and selection list, so marks made on
        // either chorus page show on both.
        if (!readLyricOnly)
            Analytics.reportEvent(100077);
        song.setDownloadState(1);
        for (int i = 0; i < checkBoxIds.length; i++) {
            if (i != checkBoxIds.length - 1) {
                selectedLists[i] = new LinkedList<LyricObject>();
                lyricLists[i] = new LinkedList<LyricObject>();
                lyricLists[i] = LyricFileUtils.loadLyric(LyricView2.SMALL_TEXT_SIZE, song.getSongId(), false, mode == 1);
            } else {
                selectedLists[i] = selectedLists[i - 1];
                lyricLists[i] = lyricLists[i - 1];
            }
            // A first line equal to the fixed marker string is pulled out into dotLyrics so it can
            // never be selected or marked. Page 3 copies page 2's slot instead of checking,
            // because the shared list has already lost that line.
            if (lyricLists[i].size() > 0) { //判断是否是开头的点点点
                LyricObject lyric = lyricLists[i].get(0);
                if (i != checkBoxIds.length - 1) {
                    if ("\u25cf \u25cf \u25cf".equals(lyric.lrc)) {
                        dotLyrics[i] = lyric;
                        lyricLists[i].remove(dotLyrics[i]);
                    }
                } else {
                    dotLyrics[i] = dotLyrics[i - 1];
                }
            }

            // Every line starts as type 1 in mode 1 and as type 2, unmarked, otherwise, before
            // saved marks are applied; page 3 walks the shared list again and sets the same
            // values.
            for (int j = 0; j < lyricLists[i].size(); j++) {
                LyricObject lyric = lyricLists[i].get(j);
                if (mode == 1) {
                    lyric.mType = 1;
                } else {
                    lyric.mType = 2;
                }
            }
        }

        // Exactly one view per index is added, in index order, which is the mapping
        // LyricPagerAdapter relies on.
        for (int i = 0; i < checkBoxIds.length; i++) {
            adapters[i] = new LyricMarkAdapter(getApplicationContext(), lyricLists[i], this);
            RecyclerView recyclerView = new RecyclerView(this);
            recyclerView.setAdapter(adapters[i]);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            pageViews.add(recyclerView);
        }

        EventBus.getInstance().post(new EventBus.EventMessage(1003));
        // Mode 1 leaves the content's visibility as it is, since prepareLyricFile finishes the
        // activity straight after.
        if (mode != 1) {
            contentLinearLayout.setVisibility(View.VISIBLE);
        }
        prepareLyricFile();
    }

    /**
     * 选择完歌词结束
     */
    private void finishWithLyrics() {
        // Returns the current page's list as extra_lyric. For a normal pick (mode not 1 and not
        // read-only) extra_mode is 2 and extra_type is 0 for page 2 and 1 for any other page;
        // finishing from page 3 gives mode 2, type 1. Mode 1 and read-only calls echo the mode and
        // type they were started with.
        if (dotLyrics[currentPage] != null) {
            // Putting the dot line back changes the list itself, so this only happens right before
            // finish.
            lyricLists[currentPage].add(0, dotLyrics[currentPage]);
        }
        Intent data = new Intent();
        data.putExtra("extra_lyric", lyricLists[currentPage]);
        if (mode != 1 && !readLyricOnly) {
            data.putExtra("extra_mode", 2);
            data.putExtra("extra_type",
                    (currentPage == 2) ? 0 : 1);
            Analytics.reportTypedEvent("record_choose_type_chorus", "");
        } else {
            data.putExtra("extra_mode", mode);
            data.putExtra("extra_type", recordType);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void initViews() {
        // Reads the extras, picks the first page, wires the views and ends in checkLocalSong,
        // which can load lyrics, and in mode 1 or read-only mode even finish, before onCreate goes
        // on.
        pageViews = new ArrayList<RecyclerView>();
        song = (Song) getIntent().getSerializableExtra("song");
        readLyricOnly = getIntent().getBooleanExtra("extra_read_lyric_only", false);
        mode = getIntent().getIntExtra("extra_mode", 0);
        recordType = getIntent().getIntExtra("extra_type", 0);

        songId = song.getSongId();
        isSpecialSong = songId == 52794;
        // recordType 1 with mode 1 gives page 3, recordType 1 with another mode gives page 1, mode
        // 1 with another type gives page 2, anything else page 0; each also reports its page event
        // unless read-only.
        if (recordType == 1) {
            if (mode == 1) {
                currentPage = 3;
                if (!readLyricOnly) {
                    Analytics.reportEvent(100082);
                }
            } else {
                currentPage = 1;
                if (!readLyricOnly) {
                    Analytics.reportEvent(100080);
                }
            }
        } else {
            if (mode == 1) {
                currentPage = 2;
                if (!readLyricOnly) {
                    Analytics.reportEvent(100081);
                }
            } else {
                currentPage = 0;
                if (!readLyricOnly) {
                    Analytics.reportEvent(100079);
                }
            }
        }
        tipView = (TextView) findViewById(R.id.tip_tv);
        tipView.setText(ResourceManager.getInstance().getString(R.string.lyric_mark_tip));
        // Two ranges of the tip get the RedText and Multipe_Text styles, with bounds read from
        // integer resources; those bounds must lie inside the localized string or setSpan throws.
        final SpannableString ss = new SpannableString(ResourceManager.getInstance().getString(R.string.lyric_mark_tip));
        ss.setSpan(new TextAppearanceSpan(this, R.style.RedText),
                ResourceManager.getInstance().getInteger(R.integer.activity_lyric_mark_1_start),
                ResourceManager.getInstance().getInteger(R.integer.activity_lyric_mark_1_end),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TextAppearanceSpan(this, R.style.Multipe_Text),
                ResourceManager.getInstance().getInteger(R.integer.activity_lyric_mark_2_start),
                ResourceManager.getInstance().getInteger(R.integer.activity_lyric_mark_2_end),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tipView.setText(ss);
        tipLine = findViewById(R.id.tip_line);

        startRecordingBtn = (TextView) findViewById(R.id.activity_lyric_mark_start_recording_btn);
        startRecordingBtn.setText(ResourceManager.getInstance().getString(R.string.mv_record_all_song));
        startRecordingBtn.setOnClickListener(this);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        // Kept in background so onDestroy can recycle it after detaching it from the view.
        background = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_record, null);
        contentLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), background));

        markMineBtn = (Button) findViewById(R.id.activity_lyric_mark_mark_mine_btn);
        markMineBtn.setText(ResourceManager.getInstance().getString(R.string.mark_my_word));
        markOursBtn = (Button) findViewById(R.id.activity_lyric_mark_mark_ours_btn);
        markOursBtn.setText(ResourceManager.getInstance().getString(R.string.mark_our_word));
        cancelMarkBtn = (Button) findViewById(R.id.activity_lyric_mark_cancel_mark_btn);
        cancelMarkBtn.setText(ResourceManager.getInstance().getString(R.string.cancel_mark));
        markMineBtn.setOnClickListener(this);
        markOursBtn.setOnClickListener(this);
        cancelMarkBtn.setOnClickListener(this);

        contentLinearLayout = findViewById(R.id.content_linear_layout);
        maskView = (KMusicMaskView) findViewById(R.id.kmusic_activity_mask);
        noDataView = (NoDataView2) findViewById(R.id.no_data_view);
        markBottomLayout = findViewById(R.id.mark_bottom_layout);
        // Mode 1 never shows the marking bar.
        if (mode == 1) {
            markBottomLayout.setVisibility(View.GONE);
        }
        // Hides the two chorus tabs for the special song; LyricPagerAdapter also serves only two
        // pages for it.
        if (isSpecialSong) {
            findViewById(R.id.activity_lyric_mark_chrous_ll).setVisibility(View.GONE);
            findViewById(R.id.activity_lyric_mark_mv_chrous_ll).setVisibility(View.GONE);
        }
        // Each box's tag is its index, which ties a check to the page onCheckedChanged moves to.
        for (int i = 0; i < checkBoxIds.length; i++) {
            checkBoxes[i] = (CheckBox) findViewById(checkBoxIds[i]);
            checkBoxes[i].setOnCheckedChangeListener(this);
            checkBoxes[i].setTag(i);
            tabTexts[i] = (TextView) findViewById(tabTextIds[i]);
        }
        tabTexts[0].setText(ResourceManager.getInstance().getString(R.string.sing_mode_single));
        tabTexts[1].setText(ResourceManager.getInstance().getString(R.string.mv));
        tabTexts[2].setText(ResourceManager.getInstance().getString(R.string.chorus));
        tabTexts[3].setText(ResourceManager.getInstance().getString(R.string.mv_chorus));
        LyricPagerAdapter adapter = new LyricPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        // Only a normal pick moves the pager to the chosen page; mode 1 and read-only calls finish
        // right after loading.
        if (mode != 1 && !readLyricOnly) {
            viewPager.setCurrentItem(currentPage);
        }
        checkLocalSong();
    }

    /**
     * 准备歌词文件
     */
    private void prepareLyricFile() {
        // Mode 1 reads marks from the file named by the song id under ApiConfig.rootPath; other
        // modes read lyric_mark_ plus the id in the temp directory. In mode 1 or read-only mode it
        // then returns the current page's list at once.
        File file = null;
        if (mode == 1) {
            file = new File(ApiConfig.rootPath, String.valueOf(songId));
        } else {
            file = new File(FileUtils.getTempDir(), "lyric_mark_" + songId);
        }
        applyLyricFile(file);
        if (mode == 1 || readLyricOnly) {
            finishWithLyrics();
        }
    }

    /**
     * 保存歌词标记
     */
    private void saveLyrics() {
        // Stores the marks of the current chorus list for songId through LyricFileUtils, then
        // returns it; only reached from startRecording with at least one marked line.
        LyricFileUtils.saveLyricMarks(songId, lyricLists[currentPage], true);
        finishWithLyrics();
    }

    private void confirmExit() {
        // While the download state is not 1 the user is asked first, through a dialog built once
        // and reused. Choosing not to wait cancels, exits and reports event 100076; with the song
        // downloaded the activity exits straight away.
        if (song.getDownloadState() != 1) {
            if (downloadDialog == null) {
                downloadDialog = new ConfirmDialog(this);
                downloadDialog.setMessageGravity(Gravity.CENTER);
                downloadDialog.setMessage(ResourceManager.getInstance().getString(R.string.downloading_tip));
                downloadDialog.setLeftButton(getString(R.string.keep_waiting), new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle dialog, int itemIndex) {
                        dialog.cancel();
                    }
                });
                downloadDialog.setRightButton(getString(R.string.dont_wait), new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle dialog, int itemIndex) {
                        cancelAndExit();
                        Analytics.reportEvent(100076);
                    }
                });
            }
            downloadDialog.show();
        } else {
            cancelAndExit();
        }
    }

    private void startDownload() {
        // Shows the song title toolbar; without a network it shows the no-data tip and stops, with
        // no listener added and no tip loop started.
        ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, song.songName,
                getResources().getDrawable(R.drawable.selector_back_btn_write),
                backListener, R.style.WhiteTitleStyle);
        if (!NetworkMonitor.isNetworkConnected()) {
            contentLinearLayout.setVisibility(View.GONE);
            noDataView.showWithText(R.string.net_is_invalid_tip);
            return;
        }
        // The mask first shows the song's previous progress, then the song is reset to progress 0
        // and state 0 before the manager starts it; progress and completion come back through
        // onSongProgress and onSongChanged.
        maskView.setVisibility(View.VISIBLE);
        maskView.setDownloadProgress(song.getDownloadProgress());
        SongDownloadManager.getInstance().addListener(this);
        song.setDownloadProgress(0);
        song.setDownloadState(0);
        SongDownloadManager.getInstance().startDownload(song);
        // Starts the tip rotation handled in handleMessage.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * 检查录音权限
     */
    private void checkRecordPermission() {
        // Pages 1 and 3 need camera and microphone, pages 0 and 2 only the microphone. Each
        // missing permission is requested on its own (camera with code 2, audio with code 1) and
        // the method returns; onRequestPermissionsResult carries on, with the camera asked for
        // before audio.
        if (currentPage == 1 || currentPage == 3) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                return;
            }
            // Camera pages also need API level 18 or above; below that only a toast is shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                startRecording();
            } else {
                ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.mv_not_allow));
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                return;
            }
            startRecording();
        }
    }

    /**
     * 开始录制
     */
    private void startRecording() {
        // Needs 317520000 bytes of free space as reported by StorageUtils; without it any older
        // message dialog is dismissed before a new one takes its place.
        if (!StorageUtils.hasEnoughSpace(317520000L)) {
            if (noMemoryDialog != null) {
                noMemoryDialog.dismiss();
                noMemoryDialog = null;
            }
            noMemoryDialog = MessageDialogs.showMessage(this, ResourceManager.getInstance().getString(R.string.no_memory_1));
            if (noMemoryDialog != null)
                noMemoryDialog.show();
            return;
        }
        // Pages 0 and 1 return at once with extra_mode 0 and extra_type 0 for page 0 or 1 for page
        // 1; no lyric list is passed back.
        if (currentPage == 1 || currentPage == 0) {
            Intent data = new Intent();
            data.putExtra("extra_mode", 0);
            data.putExtra("extra_type", currentPage == 0 ? 0 : 1);
            setResult(RESULT_OK, data);
            finish();
            Analytics.reportTypedEvent(currentPage == 1 ?
                            "record_choose_type_mv" :
                            "record_choose_type_alone",
                    "");
        } else {
            // Marking pages need at least one marked line; with none, a one-button dialog, built
            // once, only explains and closes.
            if (markedCount == 0) {
                if (finishDialog == null) {
                    finishDialog = new ConfirmDialog(this);
                    finishDialog.setMessageGravity(Gravity.CENTER);
                    finishDialog.setMessage(ResourceManager.getInstance().getString(R.string.confirm_finish_lyric_mark_tip));
                    finishDialog.setSingleButton();
                    finishDialog.setRightButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {
                        @Override
                        public void onItemSelected(DialogHandle dialog, int position) {
                            dialog.cancel();
                        }
                    });
                }
                finishDialog.show();
            } else {
                saveLyrics();
            }
        }
    }


    /**
     * The three mark buttons are always shown or hidden together; onPageSelected shows them only
     * on pages 2 and 3.
     */
    private void setMarkButtonsVisible(boolean visible) {
        if (visible) {
            markMineBtn.setVisibility(View.VISIBLE);
            markOursBtn.setVisibility(View.VISIBLE);
            cancelMarkBtn.setVisibility(View.VISIBLE);
        } else {
            markMineBtn.setVisibility(View.GONE);
            markOursBtn.setVisibility(View.GONE);
            cancelMarkBtn.setVisibility(View.GONE);
        }
    }

    /**
     * A visible mask means the download is still running, so the loading-page event is reported
     * and registerLogoutReceiver is called; otherwise the choose-type events are reported unless
     * the intent asks for read-only.
     */
    @Override
    protected void isActivityAlive() {
        if (maskView == null)
            return;
        if (maskView.getVisibility() == View.VISIBLE) {
            Analytics.reportTypedEvent("record_loading_access", "");
            registerLogoutReceiver();
        } else {
            readLyricOnly = getIntent().getBooleanExtra("extra_read_lyric_only", false);
            if (!readLyricOnly) {
                Analytics.reportTypedEvent("record_choose_type_access", "");
                Analytics.reportEvent(100077);
            }
        }
    }

    /**
     * Sets leaving before reporting, which keeps onSongChanged from sending event 100075
     * afterwards; which event pair is reported depends on whether the mask is still up.
     */
    @Override
    protected void unregisterLogoutReceiver() {
        leaving = true;
        if (maskView != null && maskView.getVisibility() == View.VISIBLE) {
            Analytics.reportTypedEvent("record_loading_out", "");
            Analytics.reportEvent(100074);
        } else {
            readLyricOnly = getIntent().getBooleanExtra("extra_read_lyric_only", false);
            if (!readLyricOnly) {
                Analytics.reportTypedEvent("record_choose_type_out", "");
                Analytics.reportEvent(100078);
            }
        }
    }

    /**
     * Message 1 moves the mask to its next tip and reposts itself after 3000 ms; the null check
     * ends the loop once onDestroy has cleared the handler. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            if (maskView != null) {
                maskView.nextTip();
            }
            if (handler != null) {
                handler.sendEmptyMessageDelayed(1, 3000);
            }
        }
        return false;
    }

    /**
     * Back never finishes directly; confirmExit asks first while the song is still downloading.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Only a box checked for another page moves the pager; unchecks, and the check onPageSelected
     * puts on the current page's box, are ignored because currentPage already matches the tag.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        int checkedTag = (int) compoundButton.getTag();
        if (checked && currentPage != checkedTag) {
            viewPager.setCurrentItem(checkedTag, true);
        }
    }

    @Override
    public void onClick(View view) {
        // Recording needs download state 1, which loadLyrics sets.
        switch (view.getId()) {
            case R.id.activity_lyric_mark_start_recording_btn:
                if (song.getDownloadState() == 1) {
                    Analytics.reportEvent(100176);
                    checkRecordPermission();
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), HSingApplication.getStringRes(R.string.not_finished_tip));
                }
                break;
            case R.id.activity_lyric_mark_mark_mine_btn:
                // An empty selection only shows a hint and leaves everything unchanged.
                if (selectedLists[currentPage].isEmpty()) {
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.choose_lrc));
                    return;
                }
                for (LyricObject lyric : selectedLists[currentPage]) {
                    if (lyric.mType == 2) {
                        markedCount++;
                    }
                    // Clearing mIsSelected drops the row highlight once the adapters refresh.
                    lyric.mType = 1;
                    lyric.mIsSelected = false;
                }
                // Both chorus adapters are refreshed because they display one shared list. The
                // button sets type 1 and "ours" sets type 3; each selected line that was unmarked
                // adds one to markedCount.
                adapters[2].notifyDataSetChanged();
                adapters[3].notifyDataSetChanged();
                // The selection is emptied after marking, so the next press needs a new selection.
                selectedLists[currentPage].clear();
                break;
            case R.id.activity_lyric_mark_mark_ours_btn:
                if (selectedLists[currentPage].isEmpty()) {
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.choose_lrc));
                    return;
                }
                // Example: two selected lines, one unmarked and one already type 1, raise
                // markedCount by one and both become type 3.
                for (LyricObject lyric : selectedLists[currentPage]) {
                    if (lyric.mType == 2) {
                        markedCount++;
                    }
                    lyric.mType = 3;
                    lyric.mIsSelected = false;
                }
                adapters[2].notifyDataSetChanged();
                adapters[3].notifyDataSetChanged();
                selectedLists[currentPage].clear();
                break;
            case R.id.activity_lyric_mark_cancel_mark_btn:
                if (selectedLists[currentPage].isEmpty()) {
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.choose_lrc));
                    return;
                }
                // Only lines that were marked lower markedCount, so cancelling an unmarked line
                // leaves the count alone and it keeps matching the marked lines.
                for (LyricObject lyric : selectedLists[currentPage]) {
                    if (lyric.mType != 2) {
                        lyric.mType = 2;
                        markedCount--;
                    }
                    lyric.mIsSelected = false;
                }
                adapters[2].notifyDataSetChanged();
                adapters[3].notifyDataSetChanged();
                selectedLists[currentPage].clear();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before the service callback is added, so by then lyrics may already be
        // loaded or the activity already finishing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyric_mark);
        // 0xffffff has a zero alpha byte, so the toolbar background is fully transparent.
        getToolbar().setBackgroundColor(0xffffff);
        hideToolbarLine();
        initViews();
        HSingService hSingService = HSingApplication.getInstance().getHSingService();
        if (hSingService != null)
            hSingService.addCallback(this);
        // Marking controls start hidden; onPageSelected shows them on pages 2 and 3.
        setMarkButtonsVisible(false);
        tipLine.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        // Runs after initViews, so it replaces any title startDownload set there.
        ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, song.getSongName(),
                getResources().getDrawable(R.drawable.selector_back_btn_white), backListener, R.style.WhiteTitleStyle);
    }

    @Override
    protected void onDestroy() {
        // Stops the tip loop and removes both listener registrations so no late callback reaches
        // the cleared fields.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        HSingService hSingService = HSingApplication.getInstance().getHSingService();
        if (hSingService != null)
            hSingService.removeCallback(this);
        SongDownloadManager.getInstance().removeListener(this);
        // The drawable is taken off the view before the bitmap is recycled, so the view never
        // draws a recycled bitmap.
        if (contentLayout != null) {
            contentLayout.setBackgroundDrawable(null);
            contentLayout = null;
        }
        if (background != null) {
            background.recycle();
            background = null;
        }
        // Clearing index 2 also empties index 3's shared list; the null checks cover a download
        // that never finished and so never built the lists.
        for (int i = 0; i < checkBoxIds.length; i++) {
            if (lyricLists != null && lyricLists[i] != null) {
                lyricLists[i].clear();
                lyricLists[i] = null;
            }
            if (selectedLists != null && selectedLists[i] != null) {
                selectedLists[i].clear();
                selectedLists[i] = null;
            }
        }
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        if (finishDialog != null) {
            finishDialog.dismiss();
            finishDialog = null;
        }
        if (noMemoryDialog != null) {
            noMemoryDialog.dismiss();
            noMemoryDialog = null;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * currentPage is updated before the boxes change, which lets onCheckedChanged ignore the
     * callbacks this loop causes. Pages 2 and 3 show the mark buttons, the tip and the marking
     * title; pages 0 and 1 hide them and show the song name.
     */
    @Override
    public void onPageSelected(int position) {
        if (currentPage == position)
            return;
        currentPage = position;
        for (int i = 0; i < checkBoxIds.length; i++) {
            if (i == currentPage) {
                checkBoxes[i].setChecked(true);
                tabTexts[i].setTextColor(getResources().getColor(R.color.orange));
            } else {
                checkBoxes[i].setChecked(false);
                tabTexts[i].setTextColor(getResources().getColor(R.color.pure_white));
            }
        }
        if (position == 2 || position == 3) {
            setMarkButtonsVisible(true);
            tipLine.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.VISIBLE);
            ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, ResourceManager.getInstance().getString(R.string.lyric_mark),
                    getResources().getDrawable(R.drawable.selector_back_btn_white), backListener, R.style.WhiteTitleStyle);
        } else {
            setMarkButtonsVisible(false);
            tipLine.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
            ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, song.getSongName(),
                    getResources().getDrawable(R.drawable.selector_back_btn_white), backListener, R.style.WhiteTitleStyle);
        }
        // Reports the same per-page event initViews sends for the first page.
        switch (currentPage) {
            case 0:
                Analytics.reportEvent(100079);
                break;
            case 1:
                Analytics.reportEvent(100080);
                break;
            case 2:
                Analytics.reportEvent(100081);
                break;
            case 3:
                Analytics.reportEvent(100082);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Code 1 answers the audio request, code 2 the camera request. After a granted camera request,
     * audio is asked for next if it is still missing; only when nothing is left to ask does
     * handlePermissionResult start recording or show the denial. Requests are only sent on API 23
     * and up, so the API 18 need of checkRecordPermission is met on this path too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                handlePermissionResult(grantResults, ResourceManager.getInstance().getString(R.string.need_permission_audio));
                return;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED ) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    return;
                }
                handlePermissionResult(grantResults, ResourceManager.getInstance().getString(R.string.need_permission_camera));
                return;
            }

        }
    }

    /**
     * When song.hasOrig() is true the name gets the orig_ prefix: id 100 gives rootPath plus
     * orig_100.hsing, otherwise rootPath plus 100.hsing.
     */
    public String getSongPath(Song song) {
        String fileName;
        if (song.hasOrig()) {
            fileName = ApiConfig.rootPath + "orig_" + song.getSongId() + ".hsing";
        } else {
            fileName = ApiConfig.rootPath + song.getSongId() + ".hsing";
        }
        return fileName;
    }

    /**
     * Duration counts as event 100073 only while the download mask is visible.
     */
    @Override
    protected void onDurationReport(long length) {
        if (maskView.getVisibility() == View.VISIBLE) {
            Analytics.reportCountEvent(100073, length);
        }
    }

    /**
     * Ignores updates once finishing and updates carrying another song id.
     */
    @Override
    public void onSongProgress(int songId, final int progress) {
        if (isFinishing())
            return;
        if ((maskView != null) && (songId == song.getSongId())) {
            maskView.setDownloadProgress(progress);
        }
    }

    /**
     * Acts only on this song's id. State 1 means the download finished: elapsed time and event
     * 100075 are reported unless read-only or leaving, the mask is hidden and lyrics are loaded; a
     * RuntimeException while loading finishes the activity instead.
     */
    @Override
    public void onSongChanged(final Song song, final boolean success) {
        if (isFinishing())
            return;
        if (song.getSongId() == this.song.getSongId()) {
            switch (song.getDownloadState()) {
                case 1:
                    if (!readLyricOnly) {
                        reportElapsedTime();
                    }
                    if (!leaving) {
                        Analytics.reportEvent(100075);
                    }
                    ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, ResourceManager.getInstance().getString(R.string.insert_tips),
                            getResources().getDrawable(R.drawable.selector_back_btn_write), backListener, R.style.TitleTextStyle);
                    if (maskView != null)
                        maskView.setVisibility(View.GONE);
                    try {
                        loadLyrics();
                    } catch (RuntimeException exception) {
                        finish();
                    }
                    break;
                // State 0 with success false shows the download-failed view; state 0 reported as a
                // success is handled as a storage problem and shows the no_memory_2 message,
                // replacing any older dialog.
                case 0:
                    if (!success) {
                        contentLinearLayout.setVisibility(View.GONE);
                        noDataView.showWithText(R.string.download_failed);
                        maskView.setVisibility(View.INVISIBLE);
                    } else {
                        if (noMemoryDialog != null) {
                            noMemoryDialog.dismiss();
                            noMemoryDialog = null;
                        }
                        noMemoryDialog = MessageDialogs.showMessage(this, ResourceManager.getInstance().getString(R.string.no_memory_2));
                        if (noMemoryDialog != null)
                            noMemoryDialog.show();
                    }
                    break;
            }
        }
    }

    /**
     * Only matters while the song is in state 2: a null or disabled pair resets it to 0, deletes
     * the song record for the current user, cancels the download and shows the network tip in
     * place of the content.
     */
    @Override
    public void onResponse(PairKey pair) {
        if (song.getDownloadState() == 2) {
            if (pair == null || !pair.enabled) {
                contentLinearLayout.setVisibility(View.GONE);
                noDataView.showWithText(R.string.net_is_invalid_tip);
                song.setDownloadState(0);
                SongDao.getInstance(HSingApplication.getInstance()).deleteSong(song.getSongId(), HSingApplication.getInstance().getUid());
                SongDownloadManager.getInstance().cancelDownload(song);
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Serves the RecyclerViews already built in pageViews instead of creating views. On the Gosing
     * channel the order is mirrored: with 4 pages, position 0 maps to pageViews[3] and position 3
     * to pageViews[0].
     */
    class LyricPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (ApiConfig.isGosingChannel()) {
                position = getCount() - 1 - position;
            }
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            // With two pages only indices 0 and 1 of pageViews are ever used, mirrored or not.
            return isSpecialSong ? 2 : 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (ApiConfig.isGosingChannel()){
                position = getCount() - 1 - position;
            }
            View view = pageViews.get(position);
            // The same instance is returned each time, so it is added only when not already a
            // child of the container.
            if (container.indexOfChild(view) == -1) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }
    }

    /**
     * Toggles selection of a chorus line; clicks on pages 0 and 1 do nothing. A line flagged
     * mIsPart goes with the line before it: with lines A, B (part), C, clicking A or B selects or
     * clears both, while clicking C changes only C.
     */
    @Override
    public void onLyricClick(View clickItem, int position) {
        if (currentPage == 1 || currentPage == 0)
            return;
        LyricObject currentLyric = lyricLists[currentPage].get(position);
        LyricObject preLyric = null;
        if (position - 1 >= 0) {
            preLyric = lyricLists[currentPage].get(position - 1);
        }
        LyricObject nextLyric = null;
        if (position + 1 <= lyricLists[currentPage].size() - 1) {
            nextLyric = lyricLists[currentPage].get(position + 1);
        }
        currentLyric.mIsSelected = !currentLyric.mIsSelected;
        if (currentLyric.mIsSelected) {
            selectedLists[currentPage].add(currentLyric);
        } else {
            selectedLists[currentPage].remove(currentLyric);
        }
        adapters[2].notifyItemChanged(position);
        adapters[3].notifyItemChanged(position);

        // The neighbour copies the clicked line's new state rather than toggling its own, so the
        // pair ends up matching.
        if (preLyric != null && currentLyric.mIsPart) {
            preLyric.mIsSelected = currentLyric.mIsSelected;
            if (currentLyric.mIsSelected) {
                selectedLists[currentPage].add(preLyric);
            } else {
                selectedLists[currentPage].remove(preLyric);
            }
            adapters[2].notifyItemChanged(position - 1);
            adapters[3].notifyItemChanged(position - 1);
        } else if (nextLyric != null && nextLyric.mIsPart) {
            nextLyric.mIsSelected = currentLyric.mIsSelected;
            if (currentLyric.mIsSelected) {
                selectedLists[currentPage].add(nextLyric);
            } else {
                selectedLists[currentPage].remove(nextLyric);
            }
            adapters[2].notifyItemChanged(position + 1);
            adapters[3].notifyItemChanged(position + 1);
        }
    }

    /**
     * Starts recording when the first result is granted; otherwise shows errorMessage in
     * noMemoryDialog after dismissing whatever it held. An empty results array counts as a denial.
     */
    private void handlePermissionResult(int[] grantResults, String errorMessage) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            if (noMemoryDialog != null) {
                noMemoryDialog.dismiss();
                noMemoryDialog = null;
            }
            noMemoryDialog = MessageDialogs.showMessage(this, errorMessage);
            if (noMemoryDialog != null)
                noMemoryDialog.show();
        }
    }
}
