/*
 * Shows one clan song list, either the newest songs or the best picks, chosen by EXTRA_NEWS_TYPE
 * in setArguments. requestNews and onLoadMore ask FamilyApi for pages. Results arrive later in
 * onEvent under the codes registered in onActivityCreated, and each page is appended to songs
 * before the adapter is refreshed. In song mode a second request under 6810 fills bestSongs and
 * marks matching entries in songs through mClanStick. Users whose clanUserInfo.type is 1 or 2 can
 * pin, unpin, set best or cancel best through ConfirmDialogs that call setFamilySongStatus, and
 * the 6816 reply updates the flags in place. setArguments must run before onActivityCreated,
 * because initViews reads clanUserInfo and requestNews reads clan.
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.PersonWithChorusActivity;
import com.quavovo.hsing.adapter.SongFriendsAdapter;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.ItemLongClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

/**
 * 厅新歌&精选的列表
 */
public class ClanNewsListFragment extends BaseFragment implements View.OnClickListener, ItemClickListener, EventBus.EventSubscriber, LoadMoreListener, ItemLongClickListener {

    /**
     * Bundle key read in setArguments. A missing key falls back to NEWS_TYPE_SONG.
     */
    public static final String EXTRA_NEWS_TYPE = "extra_news_type";

    /**
     * Only NEWS_TYPE_SONG is tested. requestNews, onLoadMore and onActivityCreated treat any other
     * value as best mode.
     */
    public static final int NEWS_TYPE_SONG = 0;
    public static final int NEWS_TYPE_BEST = 1;

    private RecyclerView recyclerView;
    private NoDataView2 noDataView;
    private SongFriendsAdapter adapter;
    /**
     * songs is the adapter's main list and bestSongs is handed over separately through setClanBestList.
     * bestSongs always comes first in the ids passed to FriendsSongActivity.
     */
    private ArrayList<SongFriendsCircleItem> songs;
    /**
     * Cleared and refilled on each successful 6810 event. Best-mode instances never register for
     * 6810, so there it stays empty and the position offset in onItemClick adds nothing.
     */
    private ArrayList<SongFriendsCircleItem> bestSongs;
    private int newsType = NEWS_TYPE_SONG;
    private Clan clan;
    /**
     * Type 1 or 2 turns on the management controls in the adapter and the long-press unpin in
     * onItemLongClick.
     */
    private Clan.ClanUserInfo clanUserInfo;
    private LoadingDialogView loadingView;

    /**
     * Each of the four dialogs is built on first use, reused for later items, and dismissed in
     * onDestroy.
     */
    private ConfirmDialog setTopDialog;
    private ConfirmDialog deleteTopDialog;

    private ConfirmDialog setBestDialog;
    private ConfirmDialog cancelBestDialog;

    /**
     * Runs from onActivityCreated after the layout is inflated, because it looks views up through
     * getView(). It also dereferences clanUserInfo, so the arguments must have supplied it.
     */
    private void initViews() {
        loadingView = (LoadingDialogView)getView().findViewById(R.id.loading_view);

        noDataView = (NoDataView2) getView().findViewById(R.id.no_data_view);
        noDataView.setOnClickListener(this);

        bestSongs = new ArrayList<>();
        // After this point songs is only changed in place (addAll, add, remove, flag updates) and
        // never reassigned. The instance handed to the adapter here is the one every later
        // notifyDataSetChanged refers to.
        songs = new ArrayList<>();
        // The last argument is true only for user type 1 or 2.
        adapter = new SongFriendsAdapter(songs, 7, clanUserInfo.type == 2 || clanUserInfo.type == 1);
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
        adapter.setLoadMoreListener(this);

        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // With no item animator, the frequent notifyDataSetChanged calls redraw rows without
        // change animations.
        recyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Offset 0 asks for the first page. Song mode sends two requests, the song page (6808) and the
     * list that fills bestSongs (6810), and the two replies may arrive in either order. Best mode
     * sends only 6809. This method also serves as the retry from the no-data view.
     */
    private void requestNews() {
        if (newsType == NEWS_TYPE_SONG) { //最新的歌曲
            FamilyApi.getInstance().loadFamilySongs(clan.fid, 0, 6808);
            FamilyApi.getInstance().loadFamilySongs(clan.fid, 0, 6810);
        } else {
            FamilyApi.getInstance().loadFamilySongs(clan.fid, 0, 6809);
        }
    }

    /**
     * 设为厅精选
     */
    private void showSetBestDialog(final SongFriendsCircleItem item) {
        // The message and the cancel button are set only when the dialog is first built, since
        // they never change.
        if (setBestDialog == null) {
            setBestDialog = new ConfirmDialog(getActivity());
            setBestDialog.setContentGravity(Gravity.CENTER);
            setBestDialog.setMessage(ResourceManager.getInstance().getString(R.string.clan_set_best_tip));
            setBestDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dpw, int i) {
                    dpw.cancel();
                }
            });
        }

        // The positive listener is replaced on every call so that it captures this call's item and
        // not the one from an earlier showing.
        setBestDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.clan_set_best), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dpw, int i) {
                dpw.cancel();
                loadingView.show();
                // Operation 3. The reply comes back as a 6816 event, where loadingView is hidden
                // again.
                FamilyApi.getInstance().setFamilySongStatus(clan.fid, item, 3, false);
            }
        });

        setBestDialog.show();
    }

    /**
     * position indexes the combined id list, with bestSongs first and songs after. Callers working
     * from songs therefore add bestSongs.size(). With 2 best songs, tapping songs[3] passes 5, and
     * ids[5] is songs[3]'s id. tab goes out as extra_type: 0 for the detail, 1 for gifts and 2 for
     * comments. A negative position opens nothing.
     */
    public void openSongDetail(int position, int tab) {
        if (position<0){
            return;
        }

        ArrayList<Integer> ids = new ArrayList<>();
        if (bestSongs != null) {
            for (int i = 0; i < bestSongs.size(); i++) {
                ids.add(bestSongs.get(i).mSong.SongId);
            }
        }
        if (songs != null) {
            for (int i = 0; i < songs.size(); i++) {
                ids.add(songs.get(i).mSong.SongId);
            }
        }

        Intent intent = new Intent(getActivity(), FriendsSongActivity.class);
        intent.putExtra("extra_ids", ids);
        intent.putExtra("extra_position", position);
        intent.putExtra("extra_type", tab);
        ActivityNavigator.startActivitySafely(getActivity(), intent);
    }

    @Override
    public void onLoadMore() {
        if (newsType == NEWS_TYPE_SONG) {
            //加载更多最新歌曲
            FamilyApi.getInstance().loadFamilySongs(clan.fid, songs.get(songs.size()-1).mSong.SongId, 6808);
        } else {
            //加载更多厅精选
            FamilyApi.getInstance().loadFamilySongs(clan.fid, songs.get(songs.size()-1).mSong.SongId, 6809);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (newsType == NEWS_TYPE_SONG) {
            EventBus.getInstance().register(this, new int[]{6808, 6810, 6816});
        } else {
            EventBus.getInstance().register(this, new int[]{6809, 6816});
        }
        initViews();
        requestNews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter gets every activity result. ClanNewsTabFragment forwards results to
        // whichever page is current.
        adapter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The listener is attached to noDataView, and only a click on its root layout retries. The
        // no-data view is shown only while songs is empty, so the retry cannot duplicate loaded
        // items.
        switch (v.getId()) {
            case R.id.no_data_root_layout:
                requestNews();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clan_news, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        if (setTopDialog != null) {
            setTopDialog.dismiss();
        }

        if (deleteTopDialog != null) {
            deleteTopDialog.dismiss();
        }

        if (setBestDialog != null) {
            setBestDialog.dismiss();
        }

        if (cancelBestDialog != null) {
            cancelBestDialog.dismiss();
        }
        adapter.unregister();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        newsType = args.getInt(EXTRA_NEWS_TYPE, NEWS_TYPE_SONG);
        clan = (Clan)args.getSerializable("extra_clan");
        clanUserInfo = (Clan.ClanUserInfo) args.getSerializable("extra_clan_user_info");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        // Events can arrive after the host activity has gone, and every branch below touches views
        // or the activity.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }

        // Result 40001 on a status change reopens the set-top dialog with showMoeDialog true, so
        // the retry is sent with forceSet. Both tab pages receive 6816, and only the visible one
        // reacts. Execution still continues into the switch, where case 6816 hides loadingView.
        if (message.code == 6816 && message.resultCode == 40001) {
            if (getUserVisibleHint()) {
                Bundle bundle = (Bundle) message.tag;
                SongFriendsCircleItem item = (SongFriendsCircleItem) bundle.getSerializable("item");
                if (item != null) {
                    showSetTopDialog(item, true);
                }
            }
        } else if (message.code != 6816 || newsType != NEWS_TYPE_SONG){
            message.handleError();
        }

        switch (message.code) {
            case 6808:
            case 6809:
                if (message.success) {
                    ArrayList<SongFriendsCircleItem> t = (ArrayList<SongFriendsCircleItem>) message.data;
                    if (t != null && !t.isEmpty()) {
                        if (message.code == 6808){
                            // Written for every non-empty 6808 page, including load-more pages.
                            // The stored id is therefore the first song of the most recent page.
                            AppPrefs.getInstance().putInt2("key_my_clan_newest_song_id", t.get(0).mSong.getSongId());
                        }
                        // New pages are appended after the existing ones, and a first page from
                        // requestNews is appended as well. Nothing here clears songs, which is why
                        // retries happen only while songs is empty.
                        songs.addAll(t);
                    }

                    adapter.notifyDataSetChanged();
                    // More pages are assumed while arg is at least 10: 10 keeps paging, 7
                    // ends it.
                    adapter.setHasMore(((Integer) message.arg) >= 10);
                }

                // Runs on failures too. With songs already loaded, any result hides the empty
                // view. With none, netInvalid shows the load-failure state and anything else shows
                // the empty text matching the code.
                if (songs.size() != 0) {
                    noDataView.hide();
                } else if (message.netInvalid) {
                    noDataView.showLoadFail();
                } else {
                    noDataView.showNoData();
                    if (message.code == 6808) {
                        noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_works));
                    } else {
                        noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_best_work));
                    }
                }
                break;
            case 6810:
                if (message.success) {
                    ArrayList<SongFriendsCircleItem> picts = (ArrayList<SongFriendsCircleItem>) message.data;
                    // The list is replaced, not merged, so an item that is no longer pinned drops
                    // out.
                    bestSongs.clear();
                    if (picts != null) {
                        bestSongs.addAll(picts);
                    }
                    // Each song's mClanStick is reset and then set to 1 if its id is in bestSongs.
                    // For songs [5, 8] and best [8], song 5 gets 0 and song 8 gets 1. Songs
                    // appended later by 6808 are not re-marked, and if this reply arrives before
                    // the first song page, nothing is marked.
                    for (SongFriendsCircleItem item : songs) {
                        item.mClanStick = 0;
                        for (SongFriendsCircleItem bestSong : bestSongs) {
                            if (item.mSong.SongId == bestSong.mSong.SongId) {
                                item.mClanStick = 1;
                                break;
                            }
                        }
                    }
                    adapter.setClanBestList(bestSongs);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 6816:
                loadingView.hide();
                if (message.success) {
                    int id = (int) message.data;
                    Bundle bundle = (Bundle)message.arg;
                    int operType = bundle.getInt("operType");
                    SongFriendsCircleItem item = (SongFriendsCircleItem)bundle.getSerializable("item");
                    // The operType values 0, 1, 3 and 4 are the same ones the dialogs pass to
                    // setFamilySongStatus. Song ids are compared to find the local copy of the
                    // item, since the item in the bundle need not be the same instance.
                    if (operType == 0) { //置顶 取消 成功
                        for (SongFriendsCircleItem songFriendsCircleItem : songs) {
                            if (songFriendsCircleItem.mSong.SongId == item.mSong.SongId) {
                                songFriendsCircleItem.mClanStick = 0;
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();

                        // Toasts and the 6810 reload happen only in song mode. When both tab pages
                        // are live, each status change is therefore announced once, and bestSongs
                        // is rebuilt with fresh marks.
                        if (newsType == NEWS_TYPE_SONG) {
                            ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.cancel_be_top_success));
                            FamilyApi.getInstance().loadFamilySongs(clan.fid, 0, 6810);
                        }
                    } else if (operType == 1) {
                        for (SongFriendsCircleItem songFriendsCircleItem : songs) {
                            if (songFriendsCircleItem.mSong.SongId == item.mSong.SongId) {
                                songFriendsCircleItem.mClanStick = 1;
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();

                        if (newsType == NEWS_TYPE_SONG) {
                            ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.be_top_success));
                            FamilyApi.getInstance().loadFamilySongs(clan.fid, 0, 6810);
                        }
                    } else if (operType == 3) { //厅精选
                        boolean exist = false;
                        for (SongFriendsCircleItem songFriendsCircleItem : songs) {
                            if (songFriendsCircleItem.mSong.SongId == item.mSong.SongId) {
                                songFriendsCircleItem.mClanBest = 1;
                                exist = true;
                                break;
                            }
                        }

                        // In best mode, a newly selected item that is not yet in the list is put
                        // at the top, so it shows without a reload.
                        if (newsType == NEWS_TYPE_BEST && !exist) {
                            songs.add(0, item);
                            if (songs.size() != 0) {
                                noDataView.hide();
                            }
                        }

                        adapter.notifyDataSetChanged();

                        if (newsType == NEWS_TYPE_SONG) {
                            ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.clan_set_best_success));
                        }
                    } else if (operType == 4) {
                        boolean exist = false;
                        for (SongFriendsCircleItem songFriendsCircleItem : songs) {
                            if (songFriendsCircleItem.mSong.SongId == item.mSong.SongId) {
                                songFriendsCircleItem.mClanBest = 0;
                                exist = true;
                                // item is pointed at the instance found in songs so that
                                // songs.remove(item) removes that exact element.
                                item = songFriendsCircleItem;
                                break;
                            }
                        }

                        // In best mode the cancelled item leaves the list, and an emptied list
                        // switches to the no-best-work state.
                        if (newsType == NEWS_TYPE_BEST && exist) {
                            songs.remove(item);
                            if (songs.size() == 0) {
                                noDataView.showNoData();
                                noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_best_work));
                            }
                        }

                        adapter.notifyDataSetChanged();

                        if (newsType == NEWS_TYPE_SONG) {
                            ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.clan_delete_best_success));
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onItemLongClick(int viewId, int position) {
        switch (viewId) {
            case R.id.song_friends_layout_clan_best: //管理员长按厅精选可以取消置顶
                if (clanUserInfo.type == 2 || clanUserInfo.type == 1) {
                    showDeleteTopDialog(bestSongs.get(position));
                }
                break;
        }
    }

    /**
     * 取消厅置顶弹框
     */
    private void showDeleteTopDialog(final SongFriendsCircleItem item) {
        if (deleteTopDialog == null) {
            deleteTopDialog = new ConfirmDialog(getActivity());
            deleteTopDialog.setContentGravity(Gravity.CENTER);
            deleteTopDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_top_tip));
            deleteTopDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dpw, int i) {
                    dpw.cancel();
                }
            });
        }

        deleteTopDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dpw, int i) {
                dpw.cancel();
                loadingView.show();
                FamilyApi.getInstance().setFamilySongStatus(clan.fid, item, 0, false);
            }
        });

        deleteTopDialog.show();
    }

    @Override
    public void onItemClick(int viewId, int position) {
        switch (viewId) {
            case R.id.song_friends_layout:  // 跳转到作品详情页
                openSongDetail(position + bestSongs.size(), 0);
                break;
            case R.id.song_friends_item_join_chorus:
                int myUid = HSingApplication.getInstance().getUid();
                SongFriendsCircleItem singInfo = songs.get(position);
                // A user's own entry opens PersonWithChorusActivity with the whole item. Any other
                // entry opens KMusicActivity with a Song built from mSong.clone(), carrying the
                // item's chorus lyric and the singer's nick, and uses the singer's uid for
                // startIfNotBlocked.
                if (singInfo.mUid == myUid) {
                    Intent intent = new Intent(getContext(), PersonWithChorusActivity.class);
                    intent.putExtra("chorus_list_sign", singInfo);
                    startActivity(intent);
                } else {
                    Song song = (Song) singInfo.mSong.clone();

                    song.lyricUrl = singInfo.mChorusLyric;
                    song.setSinger(singInfo.mUserInfo.nick);

                    Intent chorusIntent = new Intent(getActivity(), KMusicActivity.class);
                    chorusIntent.putExtra("song", song);
                    chorusIntent.putExtra("extra_mode", 1);
                    chorusIntent.putExtra("extra_type", singInfo.mType);
                    ActivityNavigator.startIfNotBlocked(chorusIntent, singInfo.mUid);
                }
                break;
            case R.id.song_friends_item_gift: // 礼品
                openSongDetail(position + bestSongs.size(), 1);
                break;
            case R.id.song_friends_layout_clan_best: //跳转到作品详情页
                openSongDetail(position, 0);
                break;
            case R.id.song_friends_item_comment: //评论
                openSongDetail(position + bestSongs.size(), 2);
                break;
            case R.id.song_friends_be_top: //置顶 or 取消置顶
                SongFriendsCircleItem songFriendsCircleItem = songs.get(position);
                // Toggles by the current flag: pinned items get the unpin dialog, others the pin
                // dialog.
                if (songFriendsCircleItem.isClanStick()) {
                    showDeleteTopDialog(songFriendsCircleItem);
                } else {
                    showSetTopDialog(songFriendsCircleItem, false);
                }
                break;
            case R.id.song_friends_other: //设为 or 取消 厅精选
                SongFriendsCircleItem songFriendsCircleItem2 = songs.get(position);
                // Toggles the best flag the same way, using isClanBest.
                if (songFriendsCircleItem2.isClanBest()) {
                    showCancelBestDialog(songFriendsCircleItem2);
                } else {
                    showSetBestDialog(songFriendsCircleItem2);
                }
                break;
        }
    }

    /**
     * forceSet and the "full" message apply when called from the 40001 retry or when bestSongs
     * already holds 3 or more items. With 3 pinned songs, a new pin shows the full tip and is sent
     * with forceSet true.
     */
    private void showSetTopDialog(final SongFriendsCircleItem item, boolean showMoeDialog) {
        boolean forceSet = false;
        String msg = ResourceManager.getInstance().getString(R.string.clan_set_top_tip);
        if (showMoeDialog || bestSongs.size() >=3) {
            msg = ResourceManager.getInstance().getString(R.string.clan_set_top_full_tip);
            forceSet = true;
        }

        if (setTopDialog == null) {
            setTopDialog = new ConfirmDialog(getActivity());
            setTopDialog.setContentGravity(Gravity.CENTER);
            setTopDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dpw, int i) {
                    dpw.cancel();
                }
            });
        }

        // forceSet is reassigned above, so a final copy is needed for the anonymous listener to
        // capture it.
        final boolean finalForceSet = forceSet;
        setTopDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm_be_top), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dpw, int i) {
                dpw.cancel();
                loadingView.show();
                FamilyApi.getInstance().setFamilySongStatus(clan.fid, item, 1, finalForceSet);
            }
        });

        // Unlike the other dialogs, the message is set on every call because it depends on
        // forceSet.
        setTopDialog.setMessage(msg);
        setTopDialog.show();
    }

    /**
     * 取消设置为厅精选的弹框
     */
    private void showCancelBestDialog(final SongFriendsCircleItem item) {
        if (cancelBestDialog == null) {
            cancelBestDialog = new ConfirmDialog(getActivity());
            cancelBestDialog.setContentGravity(Gravity.CENTER);
            cancelBestDialog.setMessage(ResourceManager.getInstance().getString(R.string.clan_cancel_best_tip));
            cancelBestDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dpw, int i) {
                    dpw.cancel();
                }
            });
        }

        cancelBestDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dpw, int i) {
                dpw.cancel();
                loadingView.show();
                FamilyApi.getInstance().setFamilySongStatus(clan.fid, item, 4, false);
            }
        });
        cancelBestDialog.show();
    }
}
