/*
 * Shows a full-screen dialog where the user types a query and gets a paged list of songs from
 * SongSearchApi: the music search, or the background-music search when searchType is 3.
 * onActivityCreated sets things up in order: the toolbar search box, then the list views, then the
 * empty song list, and last the adapter that wraps that list. search sends a request for the
 * current page and then advances page. onResult, the ApiClient callback, merges the parsed songs
 * into songs, marks the ones already downloaded or still downloading, and refreshes the adapter.
 * The scroll listener calls search again for the next page while hasMore is true, and the loading
 * flag stops two requests from overlapping.
 */
package com.quavovo.hsing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.ui.recorded.SongListAdapter;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.KeyboardUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SongDownloadManager;
import com.quavovo.hsing.utils.SongSearchApi;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingTextView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class SearchSongFragment extends DialogFragment implements View.OnClickListener, ApiClient.Callback {

    private RecyclerView recyclerView;
    private EditText searchEdit;
    private LoadingTextView loadingView;
    private NoDataView2 noDataView;

    /**
     * Set only by onResult: true when the last reply held 20 or more songs, false when it held
     * fewer; the scroll listener reads it before asking for another page.
     */
    private boolean hasMore;
    /**
     * True from the moment a request is sent until onResult runs, so scrolling cannot start a
     * second request while one is pending.
     */
    private boolean loading;
    /**
     * Index sent with the next request; search sends it and then increments it, so after the first
     * request of a new search it is 1.
     */
    private int page = 0;
    // 0 sing, 2 duet, 3 background music
    private int searchType = 0;
    private SongListAdapter adapter;
    private ArrayList<Song> songs;
    private Toolbar toolbar;

    private void initToolbar() {
        toolbar = (Toolbar) getView().findViewById(R.id.real_tool_bar);
        // The back button of the search bar closes the whole dialog.
        searchEdit = ToolbarHelper.addSearchBar(toolbar, (BasicActivity) getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 搜索按钮
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(true);
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
        searchEdit.setHint(R.string.input_search);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the input hides the empty-result view.
                noDataView.setVisibility(View.GONE);
            }
        });
        KeyboardUtils.showKeyboardDelayed(searchEdit);
    }

    private void initContent() {
        noDataView = (NoDataView2) getView().findViewById(R.id.noDataView);
        noDataView.setOnClickListener(this);
        loadingView = (LoadingTextView) getView().findViewById(R.id.loading_text);
        loadingView.setImageSrc(R.drawable.loading);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Paging is driven from here: SearchScrollListener requests the next page when the last
        // row comes into view.
        recyclerView.addOnScrollListener(new SearchScrollListener());
        recyclerView.setHasFixedSize(true);
        // With no item animator, the notifyDataSetChanged call in onResult redraws rows without
        // change animations.
        recyclerView.setItemAnimator(null);
    }

    private void initAdapter() {
        // Types 2 and 3 pass 10 to the adapter and every other type passes 9, so setSearchType has
        // to be called before onActivityCreated for this choice to use it.
        if(searchType == 2 || searchType == 3) {
            adapter = new SongListAdapter(getActivity(), songs, 10);
        } else {
            adapter = new SongListAdapter(getActivity(), songs, 9);
        }
        recyclerView.setAdapter(adapter);
    }

    private void initSongList() {
        songs = new ArrayList<Song>();
    }

    private void showNoData() {
        noDataView.setVisibility(View.VISIBLE);
        noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_data_search_for_song));
        noDataView.showNoSearch();
    }

    /**
     * A new search resets page to 0 so that onResult replaces the list instead of appending;
     * search(false) keeps the current page for the next request.
     */
    private void search(boolean newSearch) {
        if (newSearch) {
            page = 0;
        }
        String text = searchEdit.getText().toString().trim();
        // An empty or whitespace-only query sends nothing and only shows a hint toast.
        if (text == null || text.equals("")) {
            ToastUtils.showWithResources(getContext(), null, null, R.string.input_singer_tips);
        } else {
            if (loadingView != null) {
                loadingView.show();
            }
            // When offline, the loading indicator is hidden again and the empty view shown; no
            // request goes out and loading stays as it was.
            if (!NetworkMonitor.isNetworkConnected()) {
                if (loadingView != null) {
                    loadingView.hide();
                }
                if (noDataView != null) {
                    noDataView.setVisibility(View.VISIBLE);
                }
                return;
            }
            hideKeyboard(searchEdit);
            loading = true;
            // page++ sends the current value and then advances it: a new search sends 0 and leaves
            // page at 1, which onResult checks to know it must clear the old results.
            if(searchType == 3) {
                SongSearchApi.searchBgMusic(page ++, text, this);
            } else {
                SongSearchApi.searchMusic(page ++, text, this);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ToolbarHelper.enableTranslucentStatusBar(getDialog().getWindow());
        initToolbar();
        initContent();
        initSongList();
        initAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A click on a view with id no_data_root_layout opens FeedbackMusicActivity; any other
            // id is ignored.
            case R.id.no_data_root_layout:
                Intent intent = new Intent(getActivity(), FeedbackMusicActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabling the options menu makes onCreateOptionsMenu add the search action, which
        // onOptionsItemSelected turns into a new search.
        setHasOptionsMenu(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.NoTitleBar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(0, R.id.search_id, 0, ResourceManager.getInstance().getString(R.string.search));
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_search_song, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search_id) {
            search(true);
        }
        // Returning false lets the menu event continue to other handlers.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The open event is reported only for search type 0.
        if (searchType == 0) {
            Analytics.reportEvent(100143);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The close event is reported only when the whole app has left the foreground, and again
        // only for type 0.
        if (!HSingApplication.getInstance().isAppForeground()) {
            if (searchType == 0) {
                Analytics.reportEvent(100144);
            }
        }
    }

    /**
     * Read by initAdapter once in onActivityCreated, and by search and onResult on each call.
     */
    public void setSearchType(int type) {
        searchType = type;
    }

    public class SearchScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Fires when the last row is visible, for example position 19 with 20 songs; hasMore
            // and loading then decide whether to fetch more.
            if (layoutManager.findLastVisibleItemPosition() == songs.size() - 1) {
                if (hasMore && !loading) {
                    search(false);
                }
            }
        }
    }

    protected void hideKeyboard(EditText edit) {
        if (edit == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    @Override
    public void onResult(int arg, String result, int arg2, Object arg3) {
        // loading is cleared before the lifecycle checks, so a reply that arrives after the screen
        // is gone does not leave paging blocked.
        loading = false;
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if(isDetached()) {
            return;
        }
        if (loadingView != null) {
            loadingView.hide();
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (result != null) {
            // searchType 3 tells the parser that the reply holds background music.
            ArrayList<Song> songList = SongSearchApi.parseSongList(result, searchType == 3);
            int start = SongSearchApi.parseStartOffset(result);
            if (songList != null && songList.size() > 0) {
                // A page of fewer than 20 songs counts as the last page, which stops the scroll
                // listener from asking for more.
                if (songList.size() < 20) {
                    hasMore = false;
                } else {
                    hasMore = true;
                }
                // page is 1 only right after the first request of a new search, so that reply
                // replaces the old list and later pages are appended.
                if (page == 1) {
                    songs.clear();
                }
                songs.addAll(songList);
                // The adapter is told there is no more when the total is not a multiple of 20: at
                // 45 songs it is told, at 40 it is left as it was.
                if (songs.size() % 20 != 0) {
                    adapter.setHasMore(false);
                }

                // Download marks are applied to every song in the list, not only the new page, and
                // only when the downloaded list is not null. The pending loop runs second, so a
                // song found in both lists ends in state 2 with the pending song's progress.
                ArrayList<Song> downloadedSongs = SongDao.getInstance(getContext()).getSongsByBgm(searchType == 3);
                ArrayList<Song> pendingSongs = SongDownloadManager.getInstance().getPendingSongs();
                if (downloadedSongs != null) {
                    for (Song newSong : songs) {
                        for (Song downloadedSong : downloadedSongs) {
                            if (newSong.getSongId() == downloadedSong.getSongId()) {
                                // 1: downloaded
                                newSong.setDownloadState(1);
                                break;
                            }
                        }
                        for (Song pendingSong : pendingSongs) {
                            if (newSong.getSongId() == pendingSong.getSongId()) {
                                // 2: downloading
                                newSong.setDownloadState(2);
                                newSong.setDownloadProgress(pendingSong.getDownloadProgress());
                                break;
                            }
                        }

                    }
                }
            } else {
                // An empty page clears the list and shows the empty view only when the reply's
                // start offset is 0 or 20; for any other offset the songs already shown stay.
                if (start == 0 || start == 20) {
                    songs.clear();
                    showNoData();
                }
            }
        } else {
            // A null result empties the list and shows the empty view.
            songs.clear();
            showNoData();
        }
        // Every path that gets past the lifecycle checks refreshes the adapter, including the
        // empty ones.
        adapter.notifyDataSetChanged();
    }
}
