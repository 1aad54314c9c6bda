/*
 * Song search screen with three sections sharing one layout: hot keywords in a grid, recent
 * searches in a list, and paged results in a RecyclerView. onCreate builds the toolbar search box
 * and the three sections, registers with SongDownloadManager, and fills the hot grid either from a
 * per-hour, per-day cache in AppPrefs or, on a miss, from SongSearchApi. Every search goes through
 * search(), which sends the page request and records the keyword in a history file. SongSearchApi
 * answers through onResult, whose code separates hot-word replies from song pages, and download
 * updates arrive via onSongChanged and are copied onto matching results.
 */
package com.quavovo.hsing.ui.recorded;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BasicUmengReportActivity;
import com.quavovo.hsing.activity.FeedbackMusicActivity;
import com.quavovo.hsing.adapter.HotSearchAdapter;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.event.SongListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SongDownloadManager;
import com.quavovo.hsing.utils.SongSearchApi;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class SearchActivity extends BasicUmengReportActivity implements
        SongListener, AdapterView.OnItemClickListener,
        ApiClient.Callback, View.OnClickListener, LoadMoreListener {
    private RelativeLayout noDataLayout;
    private MenuItem searchMenuItem;
    /**
     * Created lazily by onCreate or search and shared by both request kinds; onResult dismisses it
     * whatever the reply.
     */
    LoadingDialog loadingDialog = null;
    private BaseDialog2 optionDialog;

    private TextView hotSearchTv;
    private GridView hotSearchGrid;
    private HotSearchAdapter hotSearchAdapter;
    /**
     * Hot keywords currently shown; stays null until the cache or the network supplies them.
     */
    private String[] hotSearchWords;

    private TextView searchHistoryTv;
    private ListView searchHistoryList;
    private HotSearchAdapter historyAdapter;
    /**
     * History entries in file order, oldest first and newest last, as split from the history file.
     */
    private String[] searchHistoryWords;

    private RecyclerView searchRecyclerView;
    private SongListAdapter searchAdapter;
    private ArrayList<Song> songList = null;
    /**
     * Next result page to request. search posts the current value and then increments it, so after
     * a fresh search this reads 1 while the first page is in flight.
     */
    private int pageIndex = 0;
    private EditText searchEditText;
    private NoDataView2 noDataView;
    private TextView feedbackActionBtn;

    @Override
    protected void isActivityAlive() {
        // Reports the search-page entry events, in both the typed and the numbered form.
        Analytics.reportTypedEvent("singsong_search_access", "");
        Analytics.reportEvent(100054);
    }

    @Override
    protected void unregisterLogoutReceiver() {
        // Reports the matching leave events, paired with the entry events above.
        Analytics.reportTypedEvent("singsong_search_out", "");
        Analytics.reportEvent(100055);
    }

    @Override
    public void onLoadMore() {
        // Asks for the next page using the text still in the search box. Because search also
        // records history, each load-more moves that keyword back into the newest history slot.
        search(false, "");
    }

    @Override
    public void finish() {
        super.finish();
        // Android applies overridePendingTransition to the transition started by the immediately
        // preceding finish, so the fade has to follow super.finish.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.reportEvent(100060);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.feedback_action_btn) {
            Intent intent = new Intent(this, FeedbackMusicActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initSearchInput();
        initHotSearch();
        initSearchHistory();
        initSearchResults();

        // Registers for download callbacks so onSongChanged can update result rows; onDestroy
        // removes the registration.
        SongDownloadManager.getInstance().addListener(this);

        //get local hot search words stored
        String hotNamesStr = AppPrefs.getInstance().getString("save_hot_search_" +
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY), null);
        // Cached keywords are keyed by hour of day and only count if the companion day stamp
        // equals today's hotSearchDay value. For example, at 14:05 both keys end in _14, and a
        // stamp written on any earlier day, even at the same hour, discards the cached text.
        if (!hotSearchDay().equals(AppPrefs.getInstance().getString("save_hot_search_day_" +
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY), null)))
            hotNamesStr = null;

        // A cache miss shows the loading dialog and fetches from the server; onResult with code 1
        // later dismisses the dialog and fills the grid.
        if (hotNamesStr == null) {
            if (loadingDialog == null)
                loadingDialog = new LoadingDialog(this);

            loadingDialog.show();
            //request hot search list using this API if local is empty.
            SongSearchApi.fetchHotSearchWords(this);
        } else {
            //display local hot search words stored.
            hotSearchWords = SongSearchApi.parseHotKeywords(hotNamesStr);
            // A cached reply that parses to nothing hides the hot section rather than showing an
            // empty grid.
            if (hotSearchWords != null && hotSearchWords.length > 0) {
                hotSearchAdapter.setItems(hotSearchWords);
                hotSearchAdapter.notifyDataSetChanged();
            } else {
                hideHotSearch();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchMenuItem = menu.add(0, R.id.cancel_id, 0,
                ResourceManager.getInstance().getString(R.string.search));
        // 6 combines the standard SHOW_AS_ACTION_ALWAYS (2) and SHOW_AS_ACTION_WITH_TEXT (4)
        // flags, so the search action always sits on the toolbar with its label.
        MenuItemCompat.setShowAsAction(searchMenuItem, 6);
        searchMenuItem.setEnabled(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the window goes away, and the download listener is dropped
        // so callbacks stop reaching this activity.
        if (loadingDialog != null)
            loadingDialog.dismiss();

        if (optionDialog != null) {
            optionDialog.dismiss();
            optionDialog = null;
        }

        if (searchAdapter != null)
            searchAdapter.clear();

        SongDownloadManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        if (parent == hotSearchGrid && hotSearchWords != null && hotSearchWords.length > position - 1) {
            // A hot keyword starts a fresh search from page 0 and is also copied into the search
            // box, so a later load-more continues with the same word.
            search(true, hotSearchWords[position]);
            searchEditText.setText(hotSearchWords[position]);
            Analytics.reportTypedEvent("singsong_search_keyword", "");
            Analytics.reportEvent(100057);
            return;
        }

        if (parent == searchHistoryList) {
            if (searchHistoryWords == null) return;
            // A tap whose position equals the number of history words is handled as the
            // clear-history entry, which opens a two-item action menu.
            if (position == searchHistoryWords.length) {
                //clear search history
                ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                items.add(new ActionMenu.ActionMenuItem(R.string.clear_search_history, false, 2, 15.33f, null));
                items.add(new ActionMenu.ActionMenuItem(R.string.cancel, false, 0, 15.33f, null));
                optionDialog = ActionMenu.create(this, items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the clear item and 1 is cancel, matching the order the
                        // items were added above.
                        switch (position) {
                            case 0:
                                searchHistoryTv.setVisibility(View.GONE);
                                searchHistoryList.setVisibility(View.GONE);

                                //clear search history stored
                                String path = FileUtils.getAppDir()
                                        + "/local_search_history";
                                File file = new File(path);
                                // Truncates the history file to empty rather than deleting it. An
                                // empty file later splits to a single empty word, which
                                // initSearchHistory and search both read as no history.
                                FileUtils.writeFile(file, "", false);
                                optionDialog.dismiss();
                                break;

                            case 1:
                                optionDialog.dismiss();
                                break;
                        }
                    }
                });
                optionDialog.show();
            } else {
                //invoke search based on history
                final int index = searchHistoryWords.length - position - 1;
                search(true, searchHistoryWords[index]);
                searchEditText.setText(searchHistoryWords[index]);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cancel_id) {
            Analytics.reportEvent(100056);
            // The toolbar search action uses the search box text, the same path as the keyboard's
            // search key.
            search(true, "");
        }
        return true;
    }

    protected void hideKeyboard(EditText editText) {
        if (editText == null)
            return;

        InputMethodManager imm = (InputMethodManager)
                getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * @param keywords keywords for song searching if not empty; otherwise the text of the search box is used.
     */
    private void search(boolean reset, String keywords) {
        // Returns quietly while the activity is finishing or when offline, leaving pageIndex
        // untouched so a later retry asks for the same page.
        if (isFinishing())
            return;

        if (!NetworkMonitor.isAvailable()) {
            ToastUtils.showTextRes(HSingApplication.getInstance(),
                    R.string.net_is_invalid_tip);
            return;
        }

        if (reset)
            pageIndex = 0;

        // An empty keywords argument means the trimmed search box text is used. If that is empty
        // too, the user is prompted and nothing is sent.
        if (keywords.isEmpty())
            keywords = searchEditText.getText().toString().trim();

        if (keywords == null || keywords.equals("")) {
            ToastUtils.showTip(this, null, null, R.string.input_singer_tips);
            return;
        }

        hideKeyboard(searchEditText);

        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        // Post-increment: a reset search requests page 0 and leaves pageIndex at 1, which onResult
        // reads as the signal to clear the old results.
        SongSearchApi.searchMusic(pageIndex++, keywords, SearchActivity.this);


        //save search words to local file for display as search history words.
        String path = FileUtils.getAppDir() + "/local_search_history";
        File file = new File(path);
        //get all search history st words.
        String searchHistoryStr = FileUtils.readFile(file, false);
        // History is one string with entries joined by the split_symbol resource. An empty file
        // splits to one empty entry, which sends control to the first-entry branch that writes the
        // keyword alone; any other keyword not yet present is appended after a separator.
        String[] searchHistoryStrs = searchHistoryStr.split(
                ResourceManager.getInstance().getString(R.string.split_symbol));

        if (!searchHistoryStrs[0].isEmpty()) {
            boolean contained = false;
            int index = -1;
            final int length = searchHistoryStrs.length;
            for (int i = 0; i < length; i++) {
                if (searchHistoryStrs[i].equals(keywords)) {
                    contained = true;
                    index = i;
                    break;
                }
            }

            // A repeated keyword is moved to the end: entries before it stay, later ones shift
            // left one slot, and the keyword fills the last slot. So a,b,c searched for a becomes
            // b,c,a, with the length unchanged.
            if (contained) {
                String[] updatedHistoryStrs = new String[length];
                for (int i = 0; i < length; i++) {
                    if (i < index) {
                        updatedHistoryStrs[i] = searchHistoryStrs[i];
                    } else if (i >= index) {
                        if (i == (length - 1)) {
                            updatedHistoryStrs[i] = keywords;
                        } else {
                            updatedHistoryStrs[i] = searchHistoryStrs[i + 1];
                        }
                    }
                }

                // Rejoins the reordered entries with the separator between them but not after the
                // last, then overwrites the file.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    sb.append(updatedHistoryStrs[i]);
                    if (i != length - 1) {
                        sb.append(ResourceManager.getInstance().getString(R.string.split_symbol));
                    }
                }

                FileUtils.writeFile(file, sb.toString(), false);
            } else {
                //append search history words.
                FileUtils.writeFile(file,
                        ResourceManager.getInstance().getString(R.string.split_symbol) + keywords,
                        true);
            }
        } else {
            //first set search history words.
            FileUtils.writeFile(file, keywords, true);
        }
    }

    @Override
    public void onSongProgress(final int songId, final int progress) {
        //do nothing
    }

    @Override
    public void onSongChanged(final Song song, final boolean completed) {
        // Runs on the UI thread so songList and the adapter are only touched there. Each result
        // with the same song id takes the new progress and download state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Song item : songList) {
                    if (item.getSongId() == song.getSongId()) {
                        item.setDownloadProgress(song.getDownloadProgress());
                        item.setDownloadState(song.getDownloadState());
                        if (searchAdapter != null)
                            searchAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onResult(int id, String json, int code, Object object) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        switch (code) {
            // Code 1 carries the hot keywords. On a usable list, the raw JSON and today's stamp
            // are saved under the current hour's keys that onCreate reads back.
            case 1: //request hot search words
                // A null reply leaves the earlier value, which is null on first load, so the
                // section is then hidden.
                if (json != null)
                    hotSearchWords = SongSearchApi.parseHotKeywords(json);
                if (hotSearchWords != null && hotSearchWords.length > 0) {
                    //save hot search words to local
                    AppPrefs.getInstance().putString("save_hot_search_" +
                            Calendar.getInstance().get(Calendar.HOUR_OF_DAY), json);
                    AppPrefs.getInstance().putString("save_hot_search_day_" +
                            Calendar.getInstance().get(Calendar.HOUR_OF_DAY), hotSearchDay());
                    hotSearchAdapter.setItems(hotSearchWords);
                    hotSearchAdapter.notifyDataSetChanged();
                } else {
                    hideHotSearch();
                }
                break;

            // Code 2 carries one page of songs; a null reply changes nothing on screen.
            case 2: //request song list based on search words
                if (json != null) {
                    final ArrayList<Song> tmpList = SongSearchApi.parseSongList(json, false);

                    // A pageIndex of 1 means the reply is for page 0 of a fresh search, so earlier
                    // results are dropped before this page is appended.
                    if (pageIndex == 1) {
                        songList.clear();
                    }

                    if (tmpList != null)
                        songList.addAll(tmpList);

                    // Marks results already downloaded with state 1, then those still queued in
                    // SongDownloadManager with state 2 and their current progress; a queued match
                    // overrides the downloaded mark.
                    ArrayList<Song> itemsInDB = SongDao.getInstance(this).getSongsByBgm(false);
                    ArrayList<Song> itemsInDownloadList = SongDownloadManager.getInstance().getPendingSongs();

                    // Marking runs only when the database query returns a list; a null list leaves
                    // every result's state as parsed.
                    if (itemsInDB != null) {
                        for (Song song : songList) {
                            for (Song item : itemsInDB) {
                                if (song.getSongId() == item.getSongId()) {
                                    song.setDownloadState(1);
                                    break;
                                }
                            }

                            for (Song item : itemsInDownloadList) {
                                if (song.getSongId() == item.getSongId()) {
                                    song.setDownloadState(2);
                                    song.setDownloadProgress(item.getDownloadProgress());
                                    // The break right after the removal ends iteration before the
                                    // pending list is touched again, and the removed song is not
                                    // matched against later results.
                                    itemsInDownloadList.remove(item);
                                    break;
                                }
                            }
                        }
                    }

                    // Any song reply hides the hot-word and history sections, even an empty one.
                    hideHotSearch();
                    hideSearchHistory();

                    // No results shows the no-data view with the feedback button, which opens
                    // FeedbackMusicActivity through onClick.
                    if (songList == null || songList.size() == 0) {
                        searchAdapter.notifyDataSetChanged();

                        noDataView.showNoSearch();
                        feedbackActionBtn.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.VISIBLE);

                    } else {
                        noDataView.hide();
                        feedbackActionBtn.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.GONE);

                        // A page shorter than 20 songs, or one where nothing parsed, is taken as
                        // the last page, so load-more is turned off.
                        if (tmpList == null || tmpList.size() < 20) {
                            searchAdapter.setHasMore(false);
                        } else {
                            searchAdapter.setHasMore(true);
                        }
                        searchAdapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                break;
        }
    }

    private void initHotSearch() {
        hotSearchTv = (TextView) findViewById(R.id.hot_search_tv);
        hotSearchTv.setText(ResourceManager.getInstance().getString(R.string.hot_search));
        hotSearchGrid = (GridView) findViewById(R.id.hot_search_grid_view);
        // hotSearchWords is still null here; the grid gets its words later through setItems, from
        // onCreate or onResult.
        hotSearchAdapter = new HotSearchAdapter(hotSearchWords, 1);
        hotSearchGrid.setAdapter(hotSearchAdapter);
        hotSearchGrid.setOnItemClickListener(this);
    }

    private void hideHotSearch() {
        hotSearchTv.setVisibility(View.GONE);
        hotSearchGrid.setVisibility(View.GONE);
    }

    /**
     * Day stamp made of the year, an underscore and the day of year, so it changes at midnight and
     * across year ends.
     */
    private static String hotSearchDay() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) + "_" + now.get(Calendar.DAY_OF_YEAR);
    }

    private void initSearchHistory() {
        searchHistoryTv = (TextView) findViewById(R.id.search_history_tv);
        searchHistoryTv.setText(ResourceManager.getInstance().getString(R.string.search_history));
        searchHistoryList = (ListView) findViewById(R.id.search_history_listview);

        //local file path to store search history data if exist.
        String path = FileUtils.getAppDir() +
                "/local_search_history";
        File file = new File(path);
        //get all search history st words.
        String searchHistoryStr = FileUtils.readFile(file, false);
        searchHistoryWords = searchHistoryStr.split(ResourceManager.getInstance().getString(R.string.split_symbol));

        // Only the five newest entries are kept and the file is rewritten: with seven words,
        // indices 2 to 6 survive and the two oldest are dropped. This trim happens only here, so
        // the file can grow past five during one visit.
        if (searchHistoryWords.length > 5) {
            //To reserve last 5 search words only.
            int i = searchHistoryWords.length - 5;
            String newSearchHistory = "";
            for (int k = i; k < searchHistoryWords.length; k++) {
                if (k == searchHistoryWords.length - 5) {
                    newSearchHistory = searchHistoryWords[k];
                } else {
                    newSearchHistory += ResourceManager.getInstance().getString(R.string.split_symbol) + searchHistoryWords[k];
                }
            }
            FileUtils.writeFile(file, newSearchHistory, false);
            searchHistoryWords = newSearchHistory.split(ResourceManager.getInstance().getString(R.string.split_symbol));
        }

        // A one-element array holding an empty string means an empty or cleared file, so the
        // section is hidden.
        if (searchHistoryWords.length > 0 && !searchHistoryWords[0].isEmpty()) {
            searchHistoryTv.setVisibility(View.VISIBLE);
            searchHistoryList.setVisibility(View.VISIBLE);

            historyAdapter = new HotSearchAdapter(
                    searchHistoryWords, 2);
            searchHistoryList.setAdapter(historyAdapter);
            searchHistoryList.setOnItemClickListener(this);
        } else {
            //no search history to show
            hideSearchHistory();
        }
    }

    private void hideSearchHistory() {
        searchHistoryTv.setVisibility(View.GONE);
        searchHistoryList.setVisibility(View.GONE);
    }

    private void initSearchInput() {
        searchEditText = ToolbarHelper.addSearchBar(getToolbar(), this, backListener);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // actionId是判断 软键盘上的搜索键
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Analytics.reportEvent(100056);
                    search(true, "");
                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs after the search starts.
                return false;
            }

        });
        searchEditText.setHint(ResourceManager.getInstance().getString(R.string.input_search));
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        KeyboardUtils.showKeyboard(searchEditText);
    }

    private void initSearchResults() {
        searchRecyclerView = (RecyclerView) findViewById(R.id.search_rv);
        songList = new ArrayList<>();
        searchAdapter = new SongListAdapter(this, songList, 6);
        searchRecyclerView.setAdapter(searchAdapter);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the frequent whole-list refreshes driven by download progress
        // redraw without change animations.
        searchRecyclerView.setItemAnimator(null);
        searchRecyclerView.setHasFixedSize(true);
        noDataLayout = (RelativeLayout) findViewById(R.id.no_data_rl);
        feedbackActionBtn = (TextView) findViewById(R.id.feedback_action_btn);
        feedbackActionBtn.setText(ResourceManager.getInstance().getString(R.string.i_want_feedback));
        feedbackActionBtn.setOnClickListener(this);
        noDataView = (NoDataView2) findViewById(R.id.search_no_data);
        noDataView.setNoDataText(R.string.no_data_search_for_song);
        noDataView.setBackgroundImg(R.drawable.load_no_search);
    }
}
