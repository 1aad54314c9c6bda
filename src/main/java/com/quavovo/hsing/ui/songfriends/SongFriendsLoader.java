/*
 * Loads the feed of songs posted by followed users and passes the results to registered
 * LoadListener objects through a process-wide singleton. loadSongs with id 0 first reads a
 * per-user cache file on a background thread and hands any entries to the main-looper handler,
 * which calls onCacheLoaded. Every call then requests GetFocusSongList and reports onSongsLoaded,
 * or onNewSongUser when a one-item probe finds a song newer than the stored marker. parseSongs
 * turns JSON entries into items with attached users for both paths and returns the paging cursor.
 */
package com.quavovo.hsing.ui.songfriends;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.SongCache;
import com.quavovo.hsing.utils.http.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongFriendsLoader implements Handler.Callback {
    private static volatile SongFriendsLoader instance;
    /**
     * Bound to the main looper so that cache results read on the worker thread reach listeners on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private ArrayList<LoadListener> listeners;

    /**
     * A one-item first page: the cache is still read and reported, the response is never written
     * to the cache, and a newer top song triggers onNewSongUser instead of onSongsLoaded.
     */
    public void loadLatest() {
        loadSongs(0, 1);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // What 1 is the only message sent here, and it carries the list parsed from the cache
        // file.
        if(msg.what == 1) {
            if(listeners != null) {
                for(LoadListener listener : listeners) {
                    listener.onCacheLoaded((ArrayList<SongFriendsCircleItem>) msg.obj);
                }
            }
        }
        return true;
    }

    public interface LoadListener {
        void onCacheLoaded(ArrayList<SongFriendsCircleItem> items);

        void onSongsLoaded(boolean success, ArrayList<SongFriendsCircleItem> items, int id, int qty, int responseSongId);

        void onNewSongUser(UserInfo user);
    }

    public void removeListener(LoadListener listener) {
        if(listeners != null) {
            listeners.remove(listener);
            // With the last listener gone, the list is dropped and queued cache deliveries are
            // discarded.
            if( listeners.size() == 0) {
                listeners.clear();
                listeners = null;
                if(handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }
    }

    public void addListener(LoadListener listener) {
        if(listeners == null) {
            listeners = new ArrayList<>();
        }
        // Duplicates are ignored, so a listener registered twice is still called once per event.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static SongFriendsLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (SongFriendsLoader.class) {
                if (instance == null) {
                    instance = new SongFriendsLoader(context);
                }
            }
        }
        return instance;
    }

    /**
     * The context argument is ignored, so it makes no difference which caller creates the
     * instance.
     */
    private SongFriendsLoader(Context context) {
    }

    /**
     * Uses the same per-uid file name as loadSongs, so only the current user's cache is deleted.
     */
    public void clearCache() {
        File cache = new File(FileUtils.getCacheDir(),
                "cache_song_friends_circle_" + HSingApplication.getInstance().getUid());
        if (cache.exists()) {
            cache.delete();
        }
    }

    public void notifyListenersEmpty() {
        if(listeners != null) {
            for(LoadListener listener : listeners) {
                // Passes null to onNewSongUser, the same callback the probe calls with a real
                // user.
                listener.onNewSongUser(null);
            }
        }
    }

    /**
     * 加载歌曲情况接口
     * @param id  第一次传0
     * @param qty 一次拉取数量
     */
    public void loadSongs(int id, int qty){
        // Only a first page (id 0) reads the cache; the read runs on a new thread and touches no
        // listener, leaving delivery to the handler.
        if (id == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<SongFriendsCircleItem> cacheItems = new ArrayList<>();
                    File cache = new File(FileUtils.getCacheDir(),
                            "cache_song_friends_circle_" + HSingApplication.getInstance().getUid());
                    String response = FileUtils.readFile(cache, false);
                    try {
                        JSONArray songs = new JSONArray(response);
                        // The user map is null here, so cached entries get their authors from
                        // UserInfoManager only, and entries without an author are dropped.
                        parseSongs(cacheItems, songs, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An empty or unreadable cache posts nothing, so onCacheLoaded never receives
                    // an empty list.
                    if (cacheItems.size() != 0) {//不为空
                        Message.obtain(handler, 1, cacheItems).sendToTarget();
                    }
                }
            }).start();
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetFocusSongList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The network request runs for every id, in parallel with the cache read when id is 0.
        params.put("id", id);
        params.put("qty", qty);
        ApiClient.request(ApiConfig.indexUrl, "GetFocusSongList", ApiClient.HttpMethod.GET, params,
                new ApiClient.Callback() {
            @Override
            public void onResult(int resultCode, String response, int requestCode, Object data) {
                if (resultCode == 200) {
                    try {
                        JSONObject resObj = new JSONObject(response);
                        JSONObject status = resObj.getJSONObject("response_status");
                        // A missing or empty error field counts as success; a non-empty one
                        // reports nothing to listeners.
                        if(!status.has("error") || "".equals(status.getString("error"))) {
                            JSONObject jData = resObj.getJSONObject("response_data");
                            //cache userInfo data
                            SparseArray<UserInfo> userInfos = new SparseArray<>();
                            // Users in the response are cached in UserInfoManager and also used to
                            // attach authors to the songs.
                            if(jData.has("user")) {
                                JSONArray jUsers = jData.getJSONArray("user");
                                for(int k  = 0; k < jUsers.length(); k++) {
                                    UserInfo userInfo = UserInfo.parseFromJson(jUsers.getJSONObject(k));
                                    userInfos.put(userInfo.uid, userInfo);
                                }
                                UserInfoManager.getInstance().cacheUserInfos(userInfos);
                            }
                            JSONArray jSong = null;
                            ArrayList<SongFriendsCircleItem> items = new ArrayList<>();
                            int lastId = 0;
                            if(jData.has("song")) {
                                jSong = jData.getJSONArray("song");
                                lastId = parseSongs(items, jSong, userInfos);
                            }

                            if (id == 0) {
                                // Only a full first page is written to the cache; otherwise the
                                // one-item probe would replace the cached feed with a single song.
                                if (qty != 1 && jSong != null) {
                                    // 写入缓存
                                    File cache = new File(FileUtils.getCacheDir(),
                                            "cache_song_friends_circle_" + HSingApplication.getInstance().getUid());
                                    FileUtils.writeFile(cache, jSong.toString(), false);
                                }

                                if(items.size() > 0) {
                                    SongFriendsCircleItem topItem = items.get(0);
                                    if(topItem != null) {
                                        // The marker is stored per current user and holds the top
                                        // song id already seen. Example: with marker 120 and top
                                        // song 125, a probe (qty 1) calls onNewSongUser with that
                                        // song's author and returns, while a full page stores 125
                                        // and goes on to onSongsLoaded.
                                        int currId = AppPrefs.getInstance().getInt(
                                                "new_song_id_" + UserInfoManager.getInstance().getCurrentUser().uid, 0);
                                        if (currId < topItem.mSong.getSongId()) {  //有新歌
                                            if(qty == 1) {
                                                if(listeners != null) {
                                                    for(LoadListener listener : listeners) {
                                                        listener.onNewSongUser(topItem.mUserInfo);
                                                    }
                                                    // Returning skips onSongsLoaded, so the probe
                                                    // reports either a new author or the loaded item,
                                                    // never both.
                                                    return;  //不再报告其他事件
                                                }
                                            } else {
                                                // Only a full page advances the marker, so a probe
                                                // keeps reporting the same new song until a full
                                                // first page loads.
                                                AppPrefs.getInstance().putInt(
                                                        "new_song_id_" + UserInfoManager.getInstance().getCurrentUser().uid, topItem.mSong.getSongId());
                                            }
                                        }
                                    }
                                }
                            }

                            if(listeners != null) {
                                for(LoadListener listener : listeners) {
                                    // lastId is 0 when the response has no song array and -1 when
                                    // that array is empty.
                                    listener.onSongsLoaded(true, items, id, qty, lastId);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listeners != null && qty != 1) {
                            for(LoadListener listener : listeners) {
                                listener.onSongsLoaded(false, null, id, qty, 0);
                            }
                        }
                    }
                } else {
                    // Non-200 results and JSON errors report failure only for non-probe requests.
                    if (listeners != null && qty != 1) {
                        for(LoadListener listener : listeners) {
                            listener.onSongsLoaded(false, null, id, qty, 0);
                        }
                    }
                }
            }
        }, 0, null);
    }

    /**
     * Appends each parsable entry that has a resolved author to items and saves it to SongCache,
     * then returns a cursor taken only from the array's last entry. For example, three entries
     * whose last parses to song id 57 return 57. If the last entry does not parse, its raw id
     * field is used instead, and an empty array returns -1.
     */
    private int parseSongs(ArrayList<SongFriendsCircleItem> items, JSONArray jSong, SparseArray<UserInfo> userInfos) throws JSONException {
        int len = jSong.length();
        int lastId = -1;
        for (int i = 0; i < len; i++) {
            JSONObject json = jSong.getJSONObject(i);
            SongFriendsCircleItem item = SongFriendsCircleItem.parseSongFriendsItemFromJson(json);
            if (item != null) {
                item.modify = 1;
                UserInfo userInfo = null;
                if(userInfos != null) {
                    userInfo = userInfos.get(item.mUid);
                }
                if(userInfo == null) { //cache no userInfo
                    // Falls back to UserInfoManager when the response holds no user. A null result
                    // drops the item, and the continue also skips the cursor update, so a dropped
                    // last entry leaves -1.
                    userInfo = UserInfoManager.getInstance().getUserInfoAsync(item.mUid, null, null);
                }
                if(userInfo != null) {
                    item.mUserInfo = userInfo;
                    items.add(item);
                    SongCache.getInstance().saveSong(item);
                } else {
                    continue;
                }
            }

            if (i == len - 1) {    //要用处理过的数据
                if (item != null) {
                    lastId = item.mSong.getSongId();
                } else {
                    if (json != null && json.has("id")) {
                        lastId = json.getInt("id");
                    }
                }
            }
        }
        return lastId;
    }
}
