/*
 * Caches song details in memory, in a database store, and refreshed from the network. loadSong
 * returns a copy from memory or the store at once when it has user info, and always starts a
 * GetSongInfo request whose result reaches the caller through SongInfoCallback. A successful
 * response saves the song to memory and the store, while code 10010 removes it from both. A single
 * shared instance is built lazily with double-checked locking.
 */
package com.quavovo.hsing.utils;

import androidx.collection.LruCache;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongFriendsCircleStore;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SongCache {

    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built instance.
     */
    private static volatile SongCache sInstance;

    private LruCache<Integer, SongFriendsCircleItem> cache;

    public static interface SongInfoCallback {
        public void onSongInfo(boolean success, int ret, int sid, SongFriendsCircleItem song,
                               Object tag);
    }

    private SongCache() {
        // Holds at most 1024 songs by entry count, evicting the least recently used.
        cache = new LruCache<Integer, SongFriendsCircleItem>(1024);
    }

    public static SongCache getInstance() {
        if (sInstance == null) {
            synchronized (SongCache.class) {
                if (sInstance == null)
                    sInstance = new SongCache();
            }
        }
        return sInstance;
    }

    private void evictSong(int sid) {
        cache.remove(sid);
    }

    public SongFriendsCircleItem getCachedSong(int sid) {
        return cache.get(sid);
    }

    private void putCachedSong(SongFriendsCircleItem song) {
        // Keyed by the song id of the item's inner song, the same id loadSong looks up.
        cache.put(song.mSong.getSongId(), song);
    }

    // 从网络获取歌曲详情信息
    private void fetchSongInfo(final int sid, final SongInfoCallback callback, final Object tag) {
        // The request sends the current uid and token along with the song id.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "GetSongInfo");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sid", sid);
        ApiClient.request(ApiConfig.indexUrl, "GetSongInfo", ApiClient.HttpMethod.GET, params,
                new ApiClient.Callback() {
                    @Override
                    public void onResult(int statusCode, String response, int reqid, Object tag) {
                        boolean result = false;
                        int ret = -1;
                        SongFriendsCircleItem songItem = null;
                        if (statusCode == 200) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // Any non-zero code skips parsing and is passed to the callback
                                // with result false.
                                ret = ResponseParser.getResponseCode(json);
                                if (ret == 0) {
                                    json = ResponseParser.getResponseData(json);
                                    UserInfo userInfo = null;
                                    if (json.has("user")) {
                                        userInfo = UserInfo.parseFromJson(json.getJSONObject("user"));
                                        UserInfoManager.getInstance().saveUserInfo(userInfo);
                                    }
                                    // Without a "song" key the callback gets this empty item with
                                    // result false.
                                    songItem = new SongFriendsCircleItem();
                                    if (json.has("song")) {
                                        songItem = SongFriendsCircleItem.parseSongFriendsItemFromJson(json.getJSONObject("song"));
                                        if (songItem != null) {
                                            saveSong(songItem);
                                            songItem.mUserInfo = userInfo;
                                            result = true;
                                        } else {
                                            // A song object that fails to parse is treated like
                                            // code 10010.
                                            ret = 10010;
                                        }
                                    }
                                }
                                if (ret == 10010) {
                                    // Code 10010 drops the song from memory and from the store.
                                    removeSong(sid);
                                }
                                if (callback != null) {
                                    callback.onSongInfo(result, ret, sid, songItem, tag);
                                }
                                // Returning here keeps the failure callback below from also
                                // firing.
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A non-200 status or invalid JSON reports false with code -1 and no song.
                        if (callback != null) {
                            callback.onSongInfo(false, -1, sid, null, tag);
                        }
                    }
                }, 0, tag);
    }

    public void saveSong(final SongFriendsCircleItem item) {
        putCachedSong(item);
        // The database write runs on its own thread, so the item is in memory before it is stored.
        item.modify = System.currentTimeMillis();
        new Thread("insertSong") {
            @Override
            public void run() {
                super.run();
                SongFriendsCircleStore.getInstance(HSingApplication.getInstance()).saveWork(item);
            }
        }.start();
    }

    public void removeSong(int sid) {
        evictSong(sid);
        // Unlike saveSong, the store delete runs on the calling thread.
        SongFriendsCircleStore.getInstance(HSingApplication.getInstance()).deleteWork(sid);
    }

    public SongFriendsCircleItem loadSong(int sid, SongInfoCallback callback, Object tag) {
        SongFriendsCircleItem song = getCachedSong(sid);
        // An entry without user info is not returned; the store is tried next.
        if (song != null && song.mUserInfo != null) {
            fetchSongInfo(sid, callback, tag);
            return song;
        }
        song = SongFriendsCircleStore.getInstance(HSingApplication.getInstance()).getWork(sid);
        if (song != null && song.mUserInfo != null) {
            putCachedSong(song);
            fetchSongInfo(sid, callback, tag);
            return song;
        }
        fetchSongInfo(sid, callback, tag);
        // Returns null when nothing usable is held; the callback delivers the song later.
        return null;
    }
}
