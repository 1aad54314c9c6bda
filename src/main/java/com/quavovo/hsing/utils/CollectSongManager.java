/*
 * Keeps the current user's collected song ids, plus the song details loaded for them, and handles
 * every server reply in onResult, switching on the request id. requestCollectList replaces the id
 * list. loadCollectSongs then pages through those ids 20 at a time, requests details, and appends
 * the parsed songs. Page 0 is first replayed from a per-user cache file. addCollect and
 * removeCollect send the change and update the id list at once while the network is up; the
 * server's answer arrives later through listener callbacks. One lazily created instance is shared.
 */
package com.quavovo.hsing.utils;

import android.util.SparseArray;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectSongManager implements ApiClient.Callback {
    /**
     * Registered listeners, called in registration order for every result.
     */
    private ArrayList<CollectSongListener> listeners;
    private static volatile CollectSongManager instance;
    /**
     * Ordered ids used by isCollected, getCollectedCount and the paging in loadCollectSongs. Each
     * successful GetCollectList reply replaces the whole list, and a new add goes to index 0.
     */
    private Vector<Integer> collectedSongIds;
    /**
     * Songs parsed for the pages loaded so far. A page-0 load clears it, and later pages append to
     * it.
     */
    private Vector<SongFriendsCircleItem> songs;

    private CollectSongManager() {
        listeners = new ArrayList<CollectSongListener>();
        collectedSongIds = new Vector<Integer>();
        songs = new Vector<SongFriendsCircleItem>();
    }

    public static CollectSongManager getInstance() {
        if (instance == null) {
            synchronized (CollectSongManager.class) {
                if (instance == null)
                    instance = new CollectSongManager();
            }
        }
        return instance;
    }

    /**
     * Parses the cached page-0 reply with start 0, so listeners get cached songs before the
     * network reply arrives. When the cached text holds a song array, this also rewrites the cache
     * file and resets songs before adding them.
     */
    private void loadCachedCollect() {
        String cachePath = FileUtils.getCacheDirPath();
        String fileName = "cache_collect_song_" + HSingApplication.getInstance().getUid();
        File cacheFile = new File(cachePath, fileName);
        String json = FileUtils.readFile(cacheFile, false);
        parseCollectSongs(json, 0);
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addListener(CollectSongListener listener) {
        if (listeners == null)
            listeners = new ArrayList<CollectSongListener>();

        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(CollectSongListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    public int getCollectedCount() {
        return collectedSongIds.size();
    }

    /**
     * Uses request id 1. The reply replaces collectedSongIds in onResult, and start is sent to the
     * server unchanged.
     */
    public void requestCollectList(int start) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "GetCollectList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("start", start);
        ApiClient.request(ApiConfig.indexUrl, "GetCollectList", ApiClient.HttpMethod.GET, params, this, 1, null);
    }

    public boolean isCollected(int songId) {
        return collectedSongIds.contains(songId);
    }

    public void clearCollect() {
        collectedSongIds.clear();
        songs.clear();
    }

    /**
     * Uses request id 3. The local list changes only while the network reports connected. onResult
     * case 3 only notifies listeners and never edits the id list.
     */
    public void addCollect(int songId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "AddCollect");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sid", songId);
        ApiClient.request(ApiConfig.indexUrl, "AddCollect", ApiClient.HttpMethod.GET, params, this, 3, null);

        if (NetworkMonitor.isNetworkConnected()) {
            collectedSongIds.add(0, songId);
        }
    }

    /**
     * Uses request id 4. The request is always issued. Offline, the local list is left as it is
     * and a toast is shown instead.
     */
    public void removeCollect(int songId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "DeleteCollect");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sid", songId);
        ApiClient.request(ApiConfig.indexUrl, "DeleteCollect", ApiClient.HttpMethod.GET, params, this, 4, null);

        if (NetworkMonitor.isNetworkConnected()) {
            // Boxing the id selects remove(Object). Passing the raw int would call remove(int
            // index) and delete by position.
            collectedSongIds.remove(Integer.valueOf(songId));
        } else
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
    }

    /**
     * Returns a new list each time, so callers can change it without touching songs.
     */
    public ArrayList<SongFriendsCircleItem> getCachedSongs() {
        ArrayList<SongFriendsCircleItem> list = new ArrayList<SongFriendsCircleItem>();
        list.addAll(songs);
        return list;
    }

    /**
     * start is a page number, not an item offset; page n covers ids n*20 up to n*20+19.
     */
    public void loadCollectSongs(int start) {
        if (start == 0) {
            songs.clear();
            loadCachedCollect();
        }

        StringBuilder sids = new StringBuilder();
        int endIndex = collectedSongIds.size();
        int totalSize = endIndex;
        // With no collected ids, the cache file is overwritten with empty text and listeners get
        // an empty list with newSize 0. No request is sent.
        if (endIndex == 0) {
            FileUtils.writeFile(new File(FileUtils.getCacheDirPath(), "cache_collect_song_" + HSingApplication.getInstance().getUid()), "", false);
            songs.clear();
            if (listeners != null) {
                for (CollectSongListener listener : listeners)
                    listener.onCollectSongsLoaded(getCachedSongs(), 0);
            }
            return;
        } else {
            // Offline with ids present, only a toast is shown. For page 0, cached songs were
            // already delivered by loadCachedCollect above.
            if (!NetworkMonitor.isNetworkConnected()) {
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
                return;
            }
        }
        // pages of 20 song ids
        int startIndex = start * 20;
        // Example with 45 ids: page 1 covers indices 20 to 39, and page 2 clamps endIndex to 45,
        // giving 40 to 44. Page 3 starts at 60, so the loop adds nothing and the method returns
        // below.
        endIndex = startIndex + 20;
        if (endIndex >= totalSize)
            endIndex = totalSize;

        for (int i = startIndex; i < endIndex; i++) {
            sids.append(collectedSongIds.get(i));
            sids.append(",");
        }
        if (sids.length() == 0)
            return;

        // Drops the trailing comma, so "12,34," becomes "12,34".
        sids.deleteCharAt(sids.length() - 1);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "GetMultiSong");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sids", sids);
        // The page number rides along as the callback object, so case 2 knows whether it parsed
        // page 0.
        ApiClient.request(ApiConfig.indexUrl, "GetMultiSong", ApiClient.HttpMethod.GET, params, this, 2, start);
    }

    @Override
    public void onResult(int statusCode, String responseBody, int connectId, Object object) {
        // Each connectId matches the id its request passed in: 1 for the id list, 2 for song
        // details, 3 for add, 4 for delete.
        switch (connectId) {
            case 1: {
                if (statusCode == 200) {
                    try {
                        JSONObject jobj = new JSONObject(responseBody);
                        JSONObject jsonStatus = jobj.getJSONObject("response_status");
                        // A status object without "code" means success. With a code, or on any
                        // JSON error, the existing ids are kept.
                        if (!jsonStatus.has("code")) {
                            JSONArray arr = jobj.getJSONArray("response_data");
                            int size = arr.length();
                            Vector<Integer> list = new Vector<Integer>();
                            // Each id is read as a string and converted to Integer before it is
                            // stored.
                            for (int i = 0; i < size; i++)
                                list.add(Integer.valueOf((String) arr.get(i)));

                            collectedSongIds.clear();
                            collectedSongIds.addAll(list);
                            // Event 3901 carries the new count. It is posted only for a non-empty
                            // list, so an emptied list posts nothing.
                            if (!collectedSongIds.isEmpty()) {
                                EventBus.EventMessage eventMessage = new EventBus.EventMessage(3901);
                                eventMessage.success = true;
                                eventMessage.data = collectedSongIds.size();
                                EventBus.getInstance().post(eventMessage);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case 2: {
                if (statusCode == 200) {
                    // Makes sure the cache directory exists, because parseCollectSongs writes the
                    // cache file when start is 0.
                    File file = new File(FileUtils.getCacheDirPath());
                    if (!file.exists())
                        file.mkdirs();

                    // Unboxes the page number that loadCollectSongs passed as the callback object.
                    int start = (Integer) object;
                    parseCollectSongs(responseBody, start);
                }
            }
            break;
            case 3: {
                // On 200, listeners get the server's boolean. A 200 reply without response_data
                // notifies no one, and a non-200 status reports false.
                if (statusCode == 200) {
                    try {
                        JSONObject jobj = new JSONObject(responseBody);
                        if (jobj.has("response_data")) {
                            boolean success = jobj.getBoolean("response_data");
                            if (listeners != null) {
                                for (CollectSongListener listener : listeners)
                                    listener.onAddCollectResult(success);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (listeners != null) {
                        for (CollectSongListener listener : listeners)
                            listener.onAddCollectResult(false);
                    }
                }
            }
            break;
            case 4: {
                // Same pattern as adding: the server's boolean on 200 if present, false on any
                // other status.
                if (statusCode == 200) {
                    try {
                        JSONObject jobj = new JSONObject(responseBody);
                        if (jobj.has("response_data")) {
                            boolean success = jobj.getBoolean("response_data");
                            if (listeners != null) {
                                for (CollectSongListener listener : listeners)
                                    listener.onDeleteCollectResult(success);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (listeners != null) {
                        for (CollectSongListener listener : listeners)
                            listener.onDeleteCollectResult(false);
                    }
                }
            }
            break;
        }
    }

    /**
     * Users are indexed by uid and cached in UserInfoManager. A song is kept only when its author
     * is in the user array. Listeners are always notified. newSize is the raw song-array length,
     * including dropped songs, and is 0 on a parse failure.
     */
    private void parseCollectSongs(String responseBody, int start) {
        int songSize = 0;
        try {
            JSONObject jobjRoot = new JSONObject(responseBody);
            JSONObject jsonStatus = jobjRoot.getJSONObject("response_status");
            if (!jsonStatus.has("code")) {
                JSONObject jobjData = jobjRoot.getJSONObject("response_data");
                // Authors are indexed by uid so each song can find its author in constant time.
                SparseArray<UserInfo> users = new SparseArray<UserInfo>();
                if (jobjData.has("user")) {
                    JSONArray userArr = jobjData.getJSONArray("user");
                    for (int i = 0; i < userArr.length(); i++) {
                        UserInfo user = UserInfo.parseFromJson(userArr.getJSONObject(i));
                        users.put(user.uid, user);
                    }
                    UserInfoManager.getInstance().cacheUserInfos(users);
                }
                ArrayList<SongFriendsCircleItem> tmpSongs = new ArrayList<SongFriendsCircleItem>();
                if (jobjData.has("song")) {
                    JSONArray arr = jobjData.getJSONArray("song");
                    // newSize is set from the raw array length before filtering. So 20 songs with
                    // 3 unknown authors still report 20 while adding only 17.
                    songSize = arr.length();
                    for (int i = 0; i < songSize; i++) {
                        JSONObject jsonSong = arr.getJSONObject(i);
                        SongFriendsCircleItem songInfo = SongFriendsCircleItem.parseSongFriendsItemFromJson(jsonSong, true);
                        if (songInfo != null) {
                            songInfo.modify = 1;
                            UserInfo user = users.get(songInfo.mUid);
                            if (user != null) {
                                songInfo.mUserInfo = user;
                                tmpSongs.add(songInfo);
                            }
                        }
                    }
                    // Only page 0 is cached to disk and clears earlier songs. Later pages append
                    // after it.
                    if (start == 0) {
                        FileUtils.writeFile(new File(FileUtils.getCacheDirPath(), "cache_collect_song_" + HSingApplication.getInstance().getUid()), responseBody, false);
                        songs.clear();
                    }
                    songs.addAll(tmpSongs);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (listeners != null) {
            for (CollectSongListener listener : listeners)
                listener.onCollectSongsLoaded(getCachedSongs(), songSize);
        }
    }

    /**
     * onCollectSongsLoaded receives a copy of every song loaded so far, not just the newest page.
     */
    public interface CollectSongListener {
        void onCollectSongsLoaded(ArrayList<SongFriendsCircleItem> songs, int newSize);

        void onAddCollectResult(boolean success);

        void onDeleteCollectResult(boolean success);
    }
}
