/*
 * Sends the room, song, country and live-tag API requests for KTV and radio rooms, and turns their
 * JSON replies into KRoom, Song and other model lists. Each request passes this object as the
 * ApiClient callback along with a numeric request id, and onResult switches on that id. Depending
 * on the id, it then calls each registered RoomListener or posts an EventBus message. Hot-room
 * replies are parsed on a pool thread, cached to files and handed back through the Handler, so
 * their listener calls run on the handler's thread. The object also keeps a 60-second countdown
 * anchored at countdownStart, and the room from the last popular-room reply.
 */
package com.quavovo.hsing.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.RecentRoomStore;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.HotCountry;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.RadioLiveTag;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance. As ApiClient.Callback it receives every reply it requested; as
 * Handler.Callback it gets results from the pool-thread work back onto the handler's thread.
 */
public class KRoomManager implements ApiClient.Callback, Handler.Callback {
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a reference to an
     * object that is only partly built.
     */
    private static volatile KRoomManager instance;
    /**
     * Listeners are called in the order they were added; addListener skips duplicates, so each
     * listener gets one call per result.
     */
    private ArrayList<RoomListener> listeners = new ArrayList<>();
    /**
     * Wall-clock millis at which the 60-second countdown began. It starts at 0, so before
     * setCountdownRemaining is called, remainingSeconds is far below zero and isExpired returns
     * true.
     */
    private long countdownStart;
    /**
     * A Handler built without a Looper binds to the Looper of the thread that first builds the
     * singleton, and handleMessage runs on that thread.
     */
    private Handler handler = new Handler(this);
    /**
     * Filled only by a request-id-13 reply and cleared by requestPopularKtvRooms. It stays null
     * until a reply with an rinfo object arrives.
     */
    private KRoom popularRoom;

    private KRoomManager() {
    }

    /**
     * Whole seconds left of 60, with the elapsed time truncated toward zero. If 12.5 s have
     * passed, 60 - 12 = 48. After 61 s or more the result turns negative.
     */
    private int remainingSeconds() {
        return 60 - (int) ((System.currentTimeMillis() - countdownStart) / 1000.0f);
    }

    /**
     * The first check skips the lock once the instance exists; the second check, inside the lock,
     * stops two threads that both saw null from each building one.
     */
    public static KRoomManager getInstance() {
        if (instance == null) {
            synchronized (KRoomManager.class) {
                if (instance == null) {
                    instance = new KRoomManager();
                }
            }
        }
        return instance;
    }

    public void removeListener(RoomListener listener) {
        listeners.remove(listener);
    }

    /**
     * typeTag 0 asks for the hot KTV rooms under request id 2, and 1 asks for the hot radio rooms
     * under id 3. Any other value sends nothing and gets no callback. The uid is appended to the
     * URL, and the params map stays empty.
     */
    public void requestHotRooms(int typeTag) {
        String url;
        HashMap<String, Object> params = new HashMap<>();
        if (typeTag == 0) {
            // K歌厅
            url = ApiConfig.ktvHotRoomDataUrl + HSingApplication.getInstance().getUid();
            ApiClient.request(url, "hot_room", ApiClient.HttpMethod.GET, params, this, 2, null);
        } else if (typeTag == 1) {
            // fm房间
            url = ApiConfig.radioFileUrl + HSingApplication.getInstance().getUid();
            ApiClient.request(url, "hot_radio", ApiClient.HttpMethod.GET, params, this, 3, null);
        }
    }

    /**
     * Reads the cached hot-room JSON on a pool thread and posts it as message 1, whose arg1 is the
     * type. A missing or empty cache posts a null list. A parse failure can post an empty or
     * partly filled list, because the list is created before parsing starts.
     */
    public void loadCachedHotRooms(final int type) {
        final Runnable runnable = new Runnable() {
            public void run() {
                String cacheJson = null;
                ArrayList<KRoom> arrayList = null;
                // type 0 reads the KTV cache file and 1 reads the talk/radio file, the same names
                // that the id-2 and id-3 replies write in onResult.
                if (type == 0) {
                    cacheJson = FileCacheStore.readCache("hot_ktv_room_file");
                } else if (type == 1) {
                    cacheJson = FileCacheStore.readCache("hot_talk_room_file");
                }

                if(!TextUtils.isEmpty(cacheJson)) {
                    try {
                        arrayList = new ArrayList<>();
                        parseRoomList(cacheJson, arrayList);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // Sends the result to the handler thread, where handleMessage case 1 passes it to
                // onHotRoomsUpdated with success always true, even when the list is null.
                Message.obtain(handler, 1, type, 0, arrayList).sendToTarget();
            }
        };

        ThreadPoolManager.getInstance().executeShort(runnable);
    }

    /**
     * The reply comes back to onResult as request id 10, which posts an EventBus message with id
     * 6901 rather than calling listeners.
     */
    public void requestLiveTags() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "Radio.LiveTag");
        ApiClient.request(ApiConfig.indexUrl, "Radio.LiveTag", ApiClient.HttpMethod.GET, params, this, 10, null);
    }

    /**
     * Dispatches the results that pool-thread work posts with Message.obtain. Returning true tells
     * the Handler the message is consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Cached hot rooms from loadCachedHotRooms; arg1 already holds the type, 0 or 1.
            case 1:
                for (RoomListener listener : listeners) {
                    listener.onHotRoomsUpdated(true, (ArrayList<KRoom>) msg.obj, msg.arg1);
                }
                break;
            // Fresh hot rooms from the id-2 and id-3 replies. arg1 carries the request id, and it
            // is mapped back to type 0 for id 2 and type 1 for id 3. arg2 is 1 only when parsing
            // got as far as writing the cache.
            case 2:
                for (RoomListener listener : listeners) {
                    if (msg.arg1 == 2) {
                        listener.onHotRoomsLoaded(msg.arg2 == 1, (ArrayList<KRoom>) msg.obj, 0);
                    } else if (msg.arg1 == 3) {
                        listener.onHotRoomsLoaded(msg.arg2 == 1, (ArrayList<KRoom>) msg.obj, 1);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * The reply comes back as request id 11 and is posted as EventBus message 6906, holding at
     * most three rooms.
     */
    public void requestRadioRecommend(int rid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "Radio.GetRecom");
        params.put("rid", Integer.valueOf(rid));
        ApiClient.request(ApiConfig.indexUrl, "Radio.GetRecom", ApiClient.HttpMethod.GET, params, this, 11, null);
    }

    /**
     * false requests the KTV gift list and true requests the radio gift list; both calls pass
     * false through to GiftSender.
     */
    public void setAudioEnabled(boolean enable) {
        if (!enable) {
            GiftSender.getInstance().requestKtvGiftList(false);
        } else {
            GiftSender.getInstance().requestRadioGiftList(false);
        }
    }


    /**
     * contains uses equals, so a listener that is already registered is not added a second time.
     */
    public void addListener(RoomListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Asks for one page of 20 hot songs starting at offset start. The Bundle travels back as
     * dataTag, so onResult (id 7) can pass the same start and type to onSongsLoaded.
     */
    public void requestHotMusic(int start, int type) {
        String url = ApiConfig.indexUrl;
        HashMap<String, Object> params = new HashMap<>();
        int length = 20;
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "HotMusic");
        params.put("start", Integer.valueOf(start));
        params.put("length", Integer.valueOf(length));

        Bundle extra = new Bundle();
        extra.putInt("start", start);
        extra.putInt("type", type);
        ApiClient.request(url, "HotMusic", ApiClient.HttpMethod.GET, params, this, 7, extra);
    }

    /**
     * True once more than 60 whole seconds have passed since countdownStart, and also before the
     * countdown has ever been set.
     */
    public boolean isExpired() {
        return remainingSeconds() < 0;
    }

    /**
     * Posts the new room's fields under request id 1. The action goes in the URL query string
     * because the fields themselves are sent as a POST.
     */
    public void createRoom(String roomName, String password, File headImg, boolean isFMRoom) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());

        params.put("name", roomName);
        // access_type is 1 for a room with no password (null) and 2 when any password, even an
        // empty string, is given. passwd is put into the map even when it is null.
        params.put("access_type", password == null ? 1 : 2);
        params.put("passwd", password);
        // The picture is attached only when the file is on disk; otherwise the request goes out
        // without a pic field.
        if (headImg != null && headImg.exists()) {
            params.put("pic", headImg);
        }

        String url;
        String action;
        if (isFMRoom) {
            action = "Radio.CreateRoom";
            url = ApiConfig.indexUrl + "?action=" + action;
        } else {
            action = "KTV.CreateRoom";
            url = ApiConfig.indexUrl + "?action=" + action;
        }
        // isFMRoom is the dataTag. onResult case 1 casts it back to boolean and marks the parsed
        // room as a radio room.
        ApiClient.request(url, action, ApiClient.HttpMethod.POST, params, this, 1, isFMRoom);
    }

    /**
     * Same paging as requestHotMusic, 20 songs from start, but under action bgMusic and request id
     * 12. onResult then flags each song as bgm.
     */
    public void requestBgMusic(int start, int type) {
        String url = ApiConfig.indexUrl;
        HashMap<String, Object> params = new HashMap<>();
        int length = 20;
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "bgMusic");
        params.put("start", Integer.valueOf(start));
        params.put("length", Integer.valueOf(length));

        Bundle extra = new Bundle();
        extra.putInt("start", start);
        extra.putInt("type", type);
        ApiClient.request(url, "bgMusic", ApiClient.HttpMethod.GET, params, this, 12, extra);
    }

    /**
     * When forceUpdate is true it returns at once, sends nothing and leaves popularRoom unchanged.
     * Otherwise popularRoom is cleared first, so getPopularRoom returns null until the id-13 reply
     * sets it.
     */
    public void requestPopularKtvRooms(boolean forceUpdate) {
        if (forceUpdate) {
            return;
        }
        popularRoom = null;

        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "KTV.PopularRoomRec");
        ApiClient.request(ApiConfig.indexUrl, "KTV.PopularRoomRec", ApiClient.HttpMethod.GET, params, this, 13, null);
    }

    /**
     * The type sent is "all" when searchAll is set, whatever isRadio is. Otherwise it is "radio"
     * or "ktv". The keyword itself is the dataTag that onResult case 4 reads back as a number.
     */
    public void searchRooms(String keyword, boolean searchAll, boolean isRadio) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "KTV.SearchRoom2");
        params.put("query", keyword);
        String tp = "";
        if (searchAll) {
            tp = "all";
        } else if (isRadio) {
            tp = "radio";
        }else {
            tp = "ktv";
        }
        params.put("type", tp);
        ApiClient.request(ApiConfig.indexUrl, "KTV.SearchRoom2", ApiClient.HttpMethod.GET, params, this, 4, keyword);
    }

    /**
     * The reply (id 9) is split into KTV and radio creator and manager lists by parseRoomLists,
     * and is passed to onRoomGroupsLoaded.
     */
    public void requestMyRooms(boolean isFMRoom) {
        String url = ApiConfig.indexUrl;
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "KTV.GetMyRoom2");
        params.put("type", isFMRoom ? "radio" : "ktv");
        ApiClient.request(url, "KTV.GetMyRoom2", ApiClient.HttpMethod.GET, params, this, 9, null);
    }

    /**
     * Null until a request-id-13 reply with an rinfo object is parsed, and again after each
     * requestPopularKtvRooms(false).
     */
    public KRoom getPopularRoom() {
        return popularRoom;
    }

    /**
     * Like createRoom, the action is in the URL because the picture is sent as a POST. The reply
     * (id 8) goes to onRoomPicUpdated.
     */
    public void updateRoomPic(int rid, File headImg, boolean isFMRoom) {
        String url;
        String action;
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("rid", Integer.valueOf(rid));

        if (headImg != null && headImg.exists()) {
            params.put("pic", headImg);
        }

        if (isFMRoom) {
            action = "Radio.UpdateRoomPic";
            url = ApiConfig.indexUrl + "?action=" + action;
        } else {
            action = "KTV.UpdateRoomPic";
            url = ApiConfig.indexUrl + "?action=" + action;
        }
        ApiClient.request(url, action, ApiClient.HttpMethod.POST, params, this, 8, null);
    }

    /**
     * Values outside 0..60, including the negative ones after expiry, are shown as a full 60. For
     * example, -5 seconds left is formatted as 60. The two parts returned by
     * TimeFormatter.splitMinutes are joined with a colon.
     */
    public String getRemainingTimeText() {
        int remain = remainingSeconds();
        remain = remain < 0 || remain > 60 ? 60 : remain;
        String[] result = TimeFormatter.splitMinutes(remain);
        return result[0] + ":" + result[1];
    }

    /**
     * Only reports the room name to Analytics under the "ktv_voice" key; nothing is stored here.
     */
    public void saveKtvVoice(String roomName) {
        Analytics.reportLog("ktv_voice", roomName);
    }

    /**
     * Sends the room id to Analytics under a radio or KTV key, depending on isRadio.
     */
    public void saveLastRoomId(String roomId, boolean isRadio) {
        if(isRadio) {
            Analytics.reportLog("radio_room", roomId);
        } else {
            Analytics.reportLog("ktv_room", roomId);
        }
    }

    /**
     * Limits fresh banner loads to one per 5 minutes (300000 ms) per room kind, each kind with its
     * own timestamp key. The first call finds 0 stored and loads fresh. A call 2 minutes after a
     * fresh load uses the cached banners.
     */
    public void showAdsIfDue(boolean isRadio) {
        String prefKey =(isRadio ? "key_timestamp_in_radio_ads" : "key_timestamp_in_kroom_ads");
        long last_time = AppPrefs.getInstance().getLong(prefKey , 0L);
        long current_time = System.currentTimeMillis();
        long interval = 5 * 60 * 1000;
        if (current_time - last_time >= interval) {
            BannerLoader.loadBannersAsync(5, isRadio ? 256 : 128, 523);
            // The timestamp is stored only on a fresh load, so the 5-minute window runs from the
            // last fresh load, not from the last call.
            AppPrefs.getInstance().putLong2(prefKey, current_time);
        } else {
            BannerLoader.loadCachedBanners(5, isRadio ? 256 : 128, 523);
        }
    }

    /**
     * Moves the start back so that remainingSeconds returns remain right away. With remain 45 the
     * start becomes 15 s ago, so 60 - 15 = 45.
     */
    public void setCountdownRemaining(long remain) {
        this.countdownStart = System.currentTimeMillis() - (60 - remain) * 1000;
    }

    @Override
    public void onResult(int req_code, String result, int resultCode, Object dataTag) {
        // In every case this value is what gets passed on as the success flag, and it is set only
        // when ResponseParser.hasNoCode accepts the reply.
        boolean notice_requested = false;

        switch (resultCode) {
            // Room creation. The listener is always called, even on failure, with the error text
            // and a room that stays null unless response_data.rinfo was parsed.
            case 1:
                final int code = req_code;
                String error = "";
                int ret_code;
                KRoom roomInfo = null;

                if (code == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (ResponseParser.hasNoCode(jsonObject)) {
                            notice_requested = true;
                        }
                        ret_code = ResponseParser.getResponseCode(jsonObject);
                        error = ResponseParser.getResponseError(jsonObject);

                        if (jsonObject.has("response_data")) {
                            JSONObject data = jsonObject.getJSONObject("response_data");
                            if (data.has("rinfo")) {

                                roomInfo = KRoom.parseToKRoom(data.getJSONObject("rinfo"));

                                //create room and set room_role
                                final List<KRoom.RolesBean> rollsBeanList = new ArrayList<>();
                                final KRoom.RolesBean mroles = new KRoom.RolesBean();
                                // The creator is recorded as the room's only role entry, with the
                                // role string computed from 20 * 25 and the current user's uid.
                                mroles.setRole(String.valueOf(20 * 25));
                                mroles.setUid(String.valueOf(HSingApplication.getInstance().getUid()));
                                rollsBeanList.add(mroles);
                                roomInfo.setRoles(rollsBeanList);
                            }

                            // dataTag is the Boolean isFMRoom that createRoom passed. For radio
                            // the parsed room's type is set explicitly.
                            final boolean isRadio = (boolean) dataTag;
                            if(isRadio && roomInfo != null) {
                                roomInfo.setRoom_type("radio");
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                for (RoomListener listener : listeners) {
                    listener.onRoomCreated(notice_requested, error, roomInfo);
                }

                break;
            // Hot-room replies are parsed off the calling thread because parseRoomList also
            // updates RecentRoomStore.
            case 2:
            case 3:
                final String resultCopy = result;
                // The copies are final so the Runnable can capture them.
                final int resultCodeCopy = resultCode;
                final int reCode = req_code;
                final Runnable runnable = new Runnable() {
                    public void run() {
                        ArrayList<KRoom> arrayList = null;
                        boolean request = false;

                        if (reCode == 200) {
                            try {
                                if (resultCodeCopy == 2) {

                                    // The cache flag is cleared before the write and set only
                                    // after it. If parsing or writing throws, the flag stays
                                    // cleared, and the listener gets arg2 0.
                                    FileCacheStore.clearCacheFlag("hot_ktv_room_file");
                                    arrayList = new ArrayList<>();
                                    parseRoomList(resultCopy, arrayList);
                                    request = true;
                                    FileCacheStore.writeCache("hot_ktv_room_file", resultCopy);
                                    FileCacheStore.setCacheFlag("hot_ktv_room_file");
                                } else if (resultCodeCopy == 3) {

                                    FileCacheStore.clearCacheFlag("hot_talk_room_file");
                                    arrayList = new ArrayList<>();
                                    parseRoomList(resultCopy, arrayList);
                                    request = true;
                                    FileCacheStore.writeCache("hot_talk_room_file", resultCopy);
                                    FileCacheStore.setCacheFlag("hot_talk_room_file");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // arg1 keeps the request id (2 or 3), which handleMessage maps to type 0
                        // or 1. The list is null when the reply was not 200.
                        Message.obtain(handler, 2, resultCodeCopy, request ? 1 : 0, arrayList).sendToTarget();
                    }
                };

                ThreadPoolManager.getInstance().executeShort(runnable);
                break;

            // Room search. The list is null when the reply was not 200, and empty when hasNoCode
            // rejects the reply or the array is missing.
            case 4:
                int flag = 0;
                ArrayList<KRoom> searchRooms = null;

                if (req_code == 200) {
                    searchRooms = new ArrayList<>();
                    try {
                        JSONObject root = new JSONObject(result);
                        if (ResponseParser.hasNoCode(root)) {

                            notice_requested = true;
                            JSONArray jsonArray = ResponseParser.getResponseArray(root);
                            if (jsonArray != null) {

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject data = jsonArray.getJSONObject(i);
                                    if (data != null) {
                                        searchRooms.add(KRoom.parseToKRoom(data));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // dataTag is the search keyword from searchRooms, and it is turned into the flag
                // only when it is a plain integer. "123" gives 123, while "abc" or null leaves
                // flag at 0.
                try {
                    flag = Integer.valueOf((String) dataTag);
                } catch (Exception e) {
                }

                for (RoomListener listener : listeners) {
                    listener.onRoomsSearched(notice_requested, flag, searchRooms);
                }
                break;

            // Passes on the reply's response code as the status, or 0 when the reply was not 200
            // or the JSON failed to parse.
            case 5:
                int status = 0;

                if (req_code == 200) {
                    JSONObject jsonObj;

                    try {
                        jsonObj = new JSONObject(result);
                        status = ResponseParser.getResponseCode(jsonObj);
                        if (ResponseParser.hasNoCode(jsonObj)) {
                            notice_requested = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for (RoomListener listener : listeners) {
                    listener.onStatusChanged(notice_requested, status);
                }
                break;

            // limited is read only when hasNoCode accepts the reply. Every other path leaves it 0
            // and success false.
            case 6:
                int isLimib = 0;

                if (req_code == 200) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (ResponseParser.hasNoCode(jsonObj)) {
                            notice_requested = true;
                            JSONObject responseData = ResponseParser.getResponseData(jsonObj);
                            isLimib = responseData.optInt("limited");
                        }else {
                            notice_requested = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notice_requested = false;
                    }

                }else {
                    notice_requested = false;
                }

                for (RoomListener listener : listeners) {
                    listener.onLimitLoaded(notice_requested, isLimib);
                }

                break;

            // Ids 7 (hot music) and 12 (background music) share parsing; resultCode == 12 decides
            // which local songs are loaded and whether each parsed song is flagged as bgm.
            case 7:
            case 12:
                ArrayList<Song> musicList = null;
                if (req_code == 200) {

                    // Downloaded songs of the same kind, read from the local database before
                    // parsing, so each parsed song can be matched against them below.
                    ArrayList<Song> loadedSongs = SongDao.getInstance(HSingApplication.getInstance()).getSongsByBgm(resultCode == 12);

                    try {
                        JSONObject root = new JSONObject(result);
                        if (ResponseParser.hasNoCode(root)) {
                            musicList = new ArrayList<>();
                            notice_requested = true;
                            JSONObject jsonObject2 = root.getJSONObject("response_data");
                            JSONArray jsonArray = jsonObject2.getJSONArray("list");
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                Song mSong = Song.parseToSong(jsonArray.getJSONObject(i));
                                // Each song starts as not downloaded (0). The loop below sets 1
                                // only where a local song has the same id.
                                mSong.setDownloadState(0);
                                mSong.isBgm = resultCode == 12;
                                musicList.add(mSong);
                            }


                            //check downloaded
                            int musicSize = musicList.size();
                            int localDownSize = loadedSongs.size();
                            // Nested scan, for each of the n parsed songs over the m local songs;
                            // the inner loop stops at the first match.
                            for (int i = 0; i < musicSize; i++) {
                                for (int j = 0; j < localDownSize; j++) {

                                    if (musicList.get(i).getSongId() == loadedSongs.get(j).getSongId()) {
                                        musicList.get(i).setDownloadState(1);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // dataTag is the Bundle built by requestHotMusic or requestBgMusic, so start and
                // type go back to the caller unchanged.
                final Bundle extra = (Bundle) dataTag;
                for (RoomListener listener : listeners) {
                    listener.onSongsLoaded(notice_requested, musicList, extra.getInt("start"), extra.getInt("type"));
                }
                break;

            // The listener always gets a non-null room. It is an empty KRoom unless the reply
            // carries pic_url and rid, and rid arrives as a string that is parsed to an int.
            case 8:
                int picCode = 0;
                KRoom picRoom = new KRoom();
                if(req_code == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        notice_requested = ResponseParser.hasNoCode(jsonObject);
                        JSONObject jsonObject2 = jsonObject.getJSONObject("response_data");
                        picCode = ResponseParser.getResponseCode(jsonObject);

                        if (jsonObject2.has("pic_url")) {
                            picRoom.setPic_url(jsonObject2.getString("pic_url"));
                        }
                        if (jsonObject2.has("rid")) {
                            picRoom.setRid(Integer.valueOf(jsonObject2.getString("rid")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for (RoomListener listener : listeners) {
                    listener.onRoomPicUpdated(notice_requested, picCode, picRoom);
                }
                break;

            // Unlike the other cases, listeners are told only when the reply was 200. The four
            // lists are non-null only when hasNoCode accepts the reply.
            case 9:
                ArrayList<KRoom> roomCreator = null;
                ArrayList<KRoom> roomManager = null;
                ArrayList<KRoom> radioRoomCreator = null;
                ArrayList<KRoom> radioRoomManager = null;

                if(req_code == 200) {

                    JSONObject jsonObject = null;
                    JSONObject jsonObject2;

                    try {
                        jsonObject = new JSONObject(result);
                        notice_requested = ResponseParser.hasNoCode(jsonObject);
                        if (notice_requested) {
                            roomCreator = new ArrayList<>();
                            roomManager = new ArrayList<>();
                            jsonObject2 = jsonObject.getJSONObject("response_data");

                            // A missing ktv or radio section leaves its two lists empty but still
                            // non-null.
                            parseRoomLists(roomCreator, roomManager, jsonObject2.optJSONObject("ktv"));
                            radioRoomCreator = new ArrayList<>();
                            radioRoomManager = new ArrayList<>();
                            parseRoomLists(radioRoomCreator, radioRoomManager, jsonObject2.optJSONObject("radio"));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    for (RoomListener listener : listeners) {
                        listener.onRoomGroupsLoaded(notice_requested, roomCreator, roomManager, radioRoomCreator, radioRoomManager);
                    }
                }
                break;

            // Live tags are posted on the EventBus as message 6901, not sent to listeners.
            // netInvalid marks a non-200 reply, and parseError marks JSON that would not parse.
            case 10:
                EventBus.EventMessage eventMessage = new EventBus.EventMessage(6901);
                ArrayList<RadioLiveTag> liveTags = null;

                if(req_code == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        eventMessage.resultCode = ResponseParser.getResponseCode(jsonObject);
                        eventMessage.errorMessage = ResponseParser.getResponseError(jsonObject);
                        if (ResponseParser.hasNoCode(jsonObject)) {
                            notice_requested = true;
                            final JSONArray jsonArray = jsonObject.optJSONArray("response_data");
                            // When response_data is not an array, the event is posted with success
                            // true and null data, and return ends onResult here, so it is not
                            // posted a second time.
                            if (jsonArray == null) {
                                eventMessage.success = notice_requested;
                                eventMessage.data = liveTags;
                                EventBus.getInstance().post(eventMessage);
                                return;
                            }
                            liveTags = new ArrayList<>();

                            for(int m = 0; m < jsonArray.length(); m++) {
                                JSONObject mobj = jsonArray.getJSONObject(m);
                                RadioLiveTag radioLiveTag = RadioLiveTag.parseFromJson(mobj);
                                liveTags.add(radioLiveTag);
                            }

                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        eventMessage.parseError = true;
                    }
                }else {
                    eventMessage.netInvalid = true;
                }

                eventMessage.success = notice_requested;
                eventMessage.data = liveTags;
                EventBus.getInstance().post(eventMessage);

                break;

            // At most the first three recommended rooms are kept. An array of 5 yields 3 rooms,
            // and an array of 2 yields both.
            case 11:
                EventBus.EventMessage eventryryryrMessage = new EventBus.EventMessage(6906);
                ArrayList<KRoom> recomRooms = null;

                if(req_code == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        recomRooms = new ArrayList<>();
                        if (ResponseParser.hasNoCode(jsonObject)) {
                            notice_requested = true;

                            JSONArray jsonArray = jsonObject.getJSONArray("response_data");
                            if(jsonArray.length() > 3) {
                                for(int i = 0; i < 3; i++) {
                                    final JSONObject roomJson = jsonArray.getJSONObject(i);
                                    recomRooms.add(KRoom.parseToKRoom(roomJson));
                                }
                            }else {
                                for(int m = 0; m < jsonArray.length(); m++) {
                                    final JSONObject roomJson = jsonArray.getJSONObject(m);
                                    recomRooms.add(KRoom.parseToKRoom(roomJson));
                                }
                            }

                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        eventryryryrMessage.parseError = true;
                    }
                }else {
                    eventryryryrMessage.netInvalid = true;
                }

                eventryryryrMessage.success = notice_requested;
                eventryryryrMessage.data = recomRooms;
                EventBus.getInstance().post(eventryryryrMessage);

                break;

            // Only stores popularRoom. No listener or event is told, so callers read the result
            // later through getPopularRoom.
            case 13:

                if (req_code == 200) {
                    try {
                        final JSONObject rootObject = new JSONObject(result);
                        if (ResponseParser.hasNoCode(rootObject)) {

                            final JSONObject responseObject = ResponseParser.getResponseData(rootObject);
                            if(responseObject != null) {
                                final JSONObject roomObject = responseObject.optJSONObject("rinfo");
                                if(roomObject != null) {
                                    popularRoom = KRoom.parseToKRoom(roomObject);
                                }
                            }

                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                break;

            // Builds the country list for EventBus message 6130. dataTag is the kState that
            // requestHotCountries passed, and it is returned as the event tag.
            case 14:
                EventBus.EventMessage countriesEventMessage = new EventBus.EventMessage(6130);
                ArrayList<HotCountry> dhDates = new ArrayList<>();

                if (req_code == 200) {

                    try {
                        final JSONObject rootObject = new JSONObject(result);
                        if (ResponseParser.hasNoCode(rootObject)) {

                            notice_requested = true;
                            final JSONObject responseObject = ResponseParser.getResponseData(rootObject);
                            final JSONArray countryList = responseObject.optJSONArray("countrylist");
                            final JSONArray hotList = responseObject.optJSONArray("hot");
                            // optInt yields 0 when user_zone is missing, and a 0 code is skipped
                            // below, so no country is then marked as the user's own.
                            final int userCode = responseObject.optInt("user_zone");

                            if(countryList != null) {
                                for(int i = 0; i < countryList.length(); i++) {
                                    HotCountry hotCountry = new HotCountry();
                                    hotCountry.mCode = countryList.getInt(i);
                                    // Codes of 0 are dropped, as are codes that CountryManager has
                                    // no Country for. Only known countries reach the list, in the
                                    // order the server sent them.
                                    if(hotCountry.mCode == 0) continue;

                                    Country country = CountryManager.getInstance().getCountry(hotCountry.mCode);
                                    if(country != null) {
                                        hotCountry.mCountry = country;
                                        dhDates.add(hotCountry);

                                        //is my country
                                        if(hotCountry.mCode == userCode) {
                                            hotCountry.setMyCountry(true);
                                        }else {
                                            if(hotList != null) {
                                                for(int h = 0; h < hotList.length(); h++) {
                                                    if(hotCountry.mCode == hotList.getInt(h)) {
                                                        hotCountry.setHot(true);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        countriesEventMessage.parseError = true;
                    }
                }else {
                    countriesEventMessage.netInvalid = true;
                }

                countriesEventMessage.success = notice_requested;
                countriesEventMessage.data = dhDates;
                countriesEventMessage.tag = dataTag;

                EventBus.getInstance().post(countriesEventMessage);

                break;

            // Posts the integer list for request id 15 as EventBus message 6131. The tag is the
            // Bundle with type and country from requestCountryHotRooms, and data is an empty list
            // on any failure.
            case 15:
                EventBus.EventMessage hashHotKeysEventMessage = new EventBus.EventMessage(6131);
                ArrayList<Integer> arrayKeys = new ArrayList<>();

                if (req_code == 200) {

                    try {
                        final JSONObject rootObject = new JSONObject(result);
                        if (ResponseParser.hasNoCode(rootObject)) {
                            notice_requested = true;
                            final JSONArray hashHotKeys = ResponseParser.getResponseArray(rootObject);

                            if(hashHotKeys != null) {

                                for(int i = 0; i < hashHotKeys.length(); i++) {
                                    arrayKeys.add(hashHotKeys.getInt(i));
                                }
                            }

                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                hashHotKeysEventMessage.success = notice_requested;
                hashHotKeysEventMessage.data = arrayKeys;
                hashHotKeysEventMessage.tag = dataTag;

                EventBus.getInstance().post(hashHotKeysEventMessage);

                break;

            // Posts the rooms for request id 16 as EventBus message 6132, tagged with the Bundle
            // from requestRoomsInfo. The list is empty, not null, on failure.
            case 16:
                EventBus.EventMessage roomsInfoMessage = new EventBus.EventMessage(6132);
                ArrayList<KRoom> mRooms = new ArrayList<>();

                if (req_code == 200) {

                    try {
                        final JSONObject rootObject = new JSONObject(result);
                        if (ResponseParser.hasNoCode(rootObject)) {
                            notice_requested = true;
                            final JSONArray roomObjects = ResponseParser.getResponseArray(rootObject);

                            if(roomObjects != null) {

                                for(int i = 0; i < roomObjects.length(); i++) {

                                    // optJSONObject returns null, not an exception, for an entry
                                    // that is not an object, and that null is passed straight to
                                    // parseToKRoom.
                                    final JSONObject roomObject = roomObjects.optJSONObject(i);
                                    final KRoom kRoom = KRoom.parseToKRoom(roomObject);

                                    mRooms.add(kRoom);
                                }
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                roomsInfoMessage.success = notice_requested;
                roomsInfoMessage.data = mRooms;
                roomsInfoMessage.tag = dataTag;

                EventBus.getInstance().post(roomsInfoMessage);

                break;
        }
    }

    /**
     * A missing section (null roomsJson) adds no rooms. Within one, creator and manager arrays are
     * required, and a missing one throws JSONException. live is optional and its rooms are
     * appended to the manager list.
     */
    private void parseRoomLists(ArrayList<KRoom> roomCreator, ArrayList<KRoom> roomManager, JSONObject roomsJson) throws JSONException {
        int i;
        int length;
        JSONArray jsonArray2;
        KRoom mRoom;
        if (roomsJson == null) {
            return;
        }
        JSONArray jsonArray3 = roomsJson.getJSONArray("creator");
        JSONArray jsonArray = roomsJson.getJSONArray("manager");
        int size3 = jsonArray3.length();
        int size = jsonArray.length();
        for (i = 0; i < size3; i++) {
            mRoom = KRoom.parseToKRoom(jsonArray3.getJSONObject(i));
            roomCreator.add(mRoom);
        }
        for (i = 0; i < size; i++) {
            mRoom = KRoom.parseToKRoom(jsonArray.getJSONObject(i));
            roomManager.add(mRoom);
        }
        // live is read with getJSONArray only after has succeeds, so its absence never throws.
        if (roomsJson.has("live")) {
            jsonArray2 = roomsJson.getJSONArray("live");
            length = jsonArray2.length();
            for (i = 0; i < length; i++) {
                KRoom mLRoom = KRoom.parseToKRoom(jsonArray2.getJSONObject(i));
                roomManager.add(mLRoom);
            }
        }

    }

    /**
     * Parses a top-level JSON array into the given list and returns that same list. A body that is
     * not an array throws before anything is added.
     */
    private ArrayList<KRoom> parseRoomList(String json, ArrayList<KRoom> arrayList) throws JSONException {
        KRoom mRoom;
        JSONArray jsonArray = new JSONArray(json);

        // Recent rooms are loaded once per parse. Each one is matched at most once, because a
        // match is removed from this local copy.
        ArrayList<KRoom> recentRooms = RecentRoomStore.getInstance().loadRooms(3, null);
        int size = jsonArray.length();

        for (int i = 0; i < size; i++) {

            // The try sits around each entry, so a bad entry is skipped and the rest of the array
            // is still parsed.
            try {
                JSONObject roomJson = jsonArray.getJSONObject(i);
                mRoom = KRoom.parseToKRoom(roomJson);
                arrayList.add(mRoom);

                if(!recentRooms.isEmpty()) {

                    for (int r = 0; r < recentRooms.size(); r++) {
                        final KRoom kRoom = recentRooms.get(r);
                        // A hot room that is also a recent room has its user count written back to
                        // RecentRoomStore. The room was already added to the result before this
                        // check.
                        if(mRoom.getRid() == kRoom.getRid()) {
                            recentRooms.remove(r);
                            RecentRoomStore.getInstance().updateUsers(mRoom.getRid(), (int) mRoom.getUsers());
                            break;
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arrayList;
    }

    //kState 0: ktv

    public void requestHotCountries(int kState) {

        // When the country table has not been loaded yet, only the country list is requested and
        // no hot-country request goes out. The caller must call this again once countries are
        // available, or case 14 would drop every code.
        if(!CountryManager.getInstance().hasCountries()) {
            CountryManager.getInstance().requestCountryList(0);
        }else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("uid", HSingApplication.getInstance().getUid());
            params.put("token", HSingApplication.getInstance().getToken());
            // kState 1 selects the radio action, and any other value selects the KTV action.
            // kState itself is sent back to case 14 as dataTag.
            final String actionType = (kState == 1 ? "Radio.GetHotCountry" : "KTV.GetHotCountry");
            params.put("action", actionType);
            ApiClient.request(ApiConfig.indexUrl, actionType, ApiClient.HttpMethod.POST, params, this, 14, kState);
        }
    }

    /**
     * Sends the zone under request id 15. The Bundle keeps kState and the zone so the EventBus
     * 6131 event can be matched to this request.
     */
    public void requestCountryHotRooms(int kState, int userZone) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        final String actionType = (kState == 1 ? "Radio.GetCountryHotRoom" : "KTV.GetCountryHotRoom");
        params.put("action", actionType);
        params.put("zone", userZone);
        Bundle bundle = new Bundle();
        bundle.putInt("type", kState);
        bundle.putInt("country", userZone);
        ApiClient.request(ApiConfig.indexUrl, actionType, ApiClient.HttpMethod.POST, params, this, 15, bundle);
    }

    /**
     * Callbacks from onResult and handleMessage. In each, success is the hasNoCode result, and
     * list arguments may be null when the reply was not 200.
     */
    public static interface RoomListener {
        void onHotRoomsUpdated(boolean success, ArrayList<KRoom> rooms, int type);

        void onHotRoomsLoaded(boolean success, ArrayList<KRoom> rooms, int type);

        void onRoomCreated(boolean success, String error, KRoom room);

        void onRoomsSearched(boolean success, int flag, ArrayList<KRoom> rooms);

        void onStatusChanged(boolean success, int status);

        void onRoomPicUpdated(boolean success, int code, KRoom room);

        void onLimitLoaded(boolean success, int limited);

        void onSongsLoaded(boolean success, ArrayList<Song> songs, int start, int type);

        void onRoomGroupsLoaded(boolean success, ArrayList<KRoom> ktvCreated, ArrayList<KRoom> ktvManaged, ArrayList<KRoom> radioCreated, ArrayList<KRoom> radioManaged);
    }

    /**
     * Joins the room ids with "|" under request id 16. A null list sends nothing, and an empty
     * list sends an empty rids string.
     */
    public void requestRoomsInfo(List<Integer> dataList, int krmType, int countryCode) {

        if(dataList == null) return;

        StringBuilder builder = new StringBuilder();
        for(Integer id : dataList) {
            // Each id is preceded by a separator and the leading one is deleted afterwards. For
            // [4, 7, 9], "|4|7|9" becomes "4|7|9".
            builder.append("|").append(id.intValue());
        }
        // The length check skips the delete for an empty list, where deleteCharAt(0) would throw.
        if (builder.length() != 0) {
            builder.deleteCharAt(0);
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        final String actionType = "KTV.GetRoomsInfo";
        params.put("action", actionType);
        params.put("rids", builder.toString());

        Bundle bundle = new Bundle();
        bundle.putInt("type", krmType);
        bundle.putInt("country", countryCode);

        ApiClient.request(ApiConfig.indexUrl, actionType, ApiClient.HttpMethod.POST, params, this, 16, bundle);
    }
}
