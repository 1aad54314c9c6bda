/*
 * Fetches listen history, new-listen counts, music permission checks and purchase results from the
 * server, and passes each result to every registered ListenHistoryListener. Each request that
 * reaches the network uses its own connect id. It packs the values needed later (last request
 * time, song id, list position, source, buy type) into the callback object, and onResult unpacks
 * them. First pages of history, where lastReqTime is 0 and the list is non-empty, are written to
 * cache files. loadCachedListeners replays the personal-history file without a network call. A
 * successful purchase updates and saves the current user's balance or ticket count. One lazily
 * created instance is shared.
 */
package com.quavovo.hsing.utils;

import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.ListenerItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenHistoryManager implements ApiClient.Callback {
    /**
     * Created in the constructor, so the add and remove methods need no null check. Callbacks run
     * in registration order.
     */
    private ArrayList<ListenHistoryListener> listeners;
    private static volatile ListenHistoryManager instance;

    private ListenHistoryManager() {
        listeners = new ArrayList<ListenHistoryListener>();
    }

    public static ListenHistoryManager getInstance() {
        if (instance == null) {
            synchronized (ListenHistoryManager.class) {
                if (instance == null)
                    instance = new ListenHistoryManager();
            }
        }
        return instance;
    }

    public void addListener(ListenHistoryListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ListenHistoryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Replays the file that onResult case 1 writes. Counts default to "0" when absent.
     */
    public void loadCachedListeners() {
        File file = new File(FileUtils.getCacheDirPath(), "my_song_listener_list");
        String json = FileUtils.readFile(file, false);
        boolean dataSuccess = false;
        ArrayList<ListenerItem> listener = new ArrayList<ListenerItem>();
        String today_num = "0";
        String total_num = "0";
        try {
            JSONObject jobj = new JSONObject(json);
            if (jobj.has("today_num"))
                today_num = jobj.getString("today_num");

            if (jobj.has("total_num"))
                total_num = jobj.getString("total_num");

            JSONArray arr = jobj.getJSONArray("listen_his");
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                JSONObject jobjItem = arr.getJSONObject(i);
                ListenerItem item = ListenerItem.parseListenerFromJson(jobjItem);
                // Entries without user info are skipped, both here and in the network cases below.
                if (item.getUserinfo() != null) {
                    listener.add(item);
                }
            }

            // dataSuccess is true only when at least one entry was kept. On a JSON error it stays
            // false, and listeners get whatever entries were parsed before the error.
            dataSuccess = listener.size() > 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (ListenHistoryListener listenHistoryListener : listeners)
            listenHistoryListener.onCachedListenHistory(dataSuccess, Integer.valueOf(today_num), Integer.valueOf(total_num), listener);
    }

    /**
     * lastReqTime 0 marks the first page. No last_time is sent, and the reply is cached. The time
     * is passed as the callback object so onResult can tell the two cases apart.
     */
    public void requestMyListenHistory(long lastReqTime) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getMyListenHis");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        if (lastReqTime != 0)
            params.put("last_time", lastReqTime);

        ApiClient.request(ApiConfig.indexUrl, "getMyListenHis", ApiClient.HttpMethod.GET, params, this, 1, lastReqTime);
    }

    /**
     * Same paging rule as the personal history, but for one song, using request id 2.
     */
    public void requestSongListenHistory(int sid, long lastReqTime) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("songId", sid);
        params.put("action", "getSongListenHis");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        if (lastReqTime != 0)
            params.put("last_time", lastReqTime);

        // The Bundle carries both the time and the song id, because the reply must report which
        // song it belongs to.
        Bundle bData = new Bundle();
        bData.putLong("lastReqTime", lastReqTime);
        bData.putInt("songId", sid);
        ApiClient.request(ApiConfig.indexUrl, "getSongListenHis", ApiClient.HttpMethod.GET, params, this, 2, bData);
    }

    /**
     * first is not sent to the server. It is passed back unchanged to onNewListenNum.
     */
    public void requestNewListenNum(int first) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getMyNewListenNum");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());

        ApiClient.request(ApiConfig.indexUrl, "getMyNewListenNum", ApiClient.HttpMethod.GET, params, this, 5, first);
    }

    /**
     * Offline, the loading dialog is dismissed, a toast is shown and no listener is called.
     */
    public void checkMusicPermission(int musicId, int position, int from) {
        if (!NetworkMonitor.isNetworkConnected()) {
            LoadingDialog2.dismiss();
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "MyMusic.checkPermission");
        params.put("musicid", musicId);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        Bundle bData = new Bundle();
        bData.putInt("from", from);
        bData.putInt("position", position);
        ApiClient.request(ApiConfig.indexUrl, "MyMusic.checkPermission", ApiClient.HttpMethod.GET, params, this, 3, bData);
    }

    /**
     * buyType goes into the Bundle so the reply knows which value to update: type 1 updates the
     * balance, any other type the music ticket count.
     */
    public void buyMusic(int musicId, int buyType, int position, int from) {
        if (!NetworkMonitor.isNetworkConnected()) {
            LoadingDialog2.dismiss();
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "MyMusic.buyMusic");
        params.put("musicid", musicId);
        params.put("type", buyType);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        Bundle bData = new Bundle();
        bData.putInt("from", from);
        bData.putInt("position", position);
        bData.putInt("type", buyType);
        ApiClient.request(ApiConfig.indexUrl, "MyMusic.buyMusic", ApiClient.HttpMethod.GET, params, this, 4, bData);
    }

    @Override
    public void onResult(int statusCode, String responseBody, int connectId, Object object) {
        // For a non-200 status, the dialog is dismissed and a toast is shown only for buy (4) and
        // permission (3). No listener is called for any id.
        if (statusCode != 200) {
            LoadingDialog2.dismiss();
            if (connectId == 4) {
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.buy_in_failure_retry);
            } else if (connectId == 3) {
                ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_time_out_retry);
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                JSONObject dataObject = null;
                // dataObject stays null when response_data is missing. gotData, from
                // ResponseParser.hasNoCode, guards every read of dataObject below.
                if (jsonObject.has("response_data"))
                    dataObject = jsonObject.getJSONObject("response_data");

                boolean gotData = ResponseParser.hasNoCode(jsonObject);
                switch (connectId) {
                    case 1: {
                        String today_num = "0";
                        String total_num = "0";
                        ArrayList<ListenerItem> listener = new ArrayList<ListenerItem>();
                        long lastReqTime = (Long) object;
                        if (gotData) {
                            if (dataObject.has("today_num"))
                                today_num = dataObject.getString("today_num");

                            if (dataObject.has("total_num"))
                                total_num = dataObject.getString("total_num");

                            JSONArray arr = dataObject.getJSONArray("listen_his");
                            arr.toString();
                            // Only a non-empty first page is cached, so an empty first reply
                            // leaves the previous file in place.
                            if (lastReqTime == 0 && arr != null && arr.length() > 0) {
                                File file = new File(FileUtils.getCacheDirPath(), "my_song_listener_list");
                                FileUtils.writeFile(file, dataObject.toString(), false);
                            }
                            int len = arr.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject jobjItem = arr.getJSONObject(i);
                                ListenerItem item = ListenerItem.parseListenerFromJson(jobjItem);
                                // lastReqTime is overwritten by each entry, including skipped
                                // ones. Entries timed 500, 420 and 380 pass 380 to listeners, and
                                // an empty array passes the request's own time back.
                                lastReqTime = Long.valueOf(item.getListen_time());
                                if (item.getUserinfo() != null) {
                                    listener.add(item);
                                }
                            }
                        }
                        for (ListenHistoryListener listenHistoryListener : listeners)
                            listenHistoryListener.onMyListenHistory(Integer.valueOf(today_num), Integer.valueOf(total_num), gotData, lastReqTime, listener);
                    }
                    break;
                    case 2: {
                        String today_num = "0";
                        String total_num = "0";
                        ArrayList<ListenerItem> listener = new ArrayList<ListenerItem>();
                        Bundle bData = (Bundle) object;
                        long lastReqTime = bData.getLong("lastReqTime");
                        int songId = bData.getInt("songId");
                        if (gotData) {
                            if (dataObject.has("today_num"))
                                today_num = dataObject.getString("today_num");

                            if (dataObject.has("total_num"))
                                total_num = dataObject.getString("total_num");

                            JSONArray arr = dataObject.getJSONArray("listen_his");
                            arr.toString();
                            // Song history goes to a separate file from the personal history,
                            // under the same first-page rule.
                            if (lastReqTime == 0 && arr != null && arr.length() > 0) {
                                File file = new File(FileUtils.getCacheDirPath(), "this_song_listener_list");
                                FileUtils.writeFile(file, dataObject.toString(), false);
                            }
                            int len = arr.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject jobjItem = arr.getJSONObject(i);
                                ListenerItem item = ListenerItem.parseListenerFromJson(jobjItem);
                                lastReqTime = Long.valueOf(item.getListen_time());
                                if (item.getUserinfo() != null) {
                                    listener.add(item);
                                }
                            }
                        }
                        for (ListenHistoryListener listenHistoryListener : listeners)
                            listenHistoryListener.onSongListenHistory(songId, Integer.valueOf(today_num), Integer.valueOf(total_num), gotData, lastReqTime, listener);
                    }
                    break;
                    case 3: {
                        Bundle bData = (Bundle) object;
                        int from = bData.getInt("from");
                        int position = bData.getInt("position");

                        boolean isAllowBuy = false;
                        // Only permission 1 allows buying. Any other value or a missing field
                        // gives false.
                        if (gotData && dataObject.has("permission")) {
                            isAllowBuy = dataObject.getInt("permission") == 1;
                        }
                        for (ListenHistoryListener listenHistoryListener : listeners)
                            listenHistoryListener.onCheckPermissionResult(gotData, isAllowBuy, position, from);
                    }
                    break;
                    case 4: {
                        Bundle bData = (Bundle) object;
                        int from = bData.getInt("from");
                        int position = bData.getInt("position");
                        int type = bData.getInt("type");
                        boolean buySuccess = false;
                        if (gotData) {
                            // Success needs msg to be exactly "success". optString returns an
                            // empty string when msg is absent, so a missing msg counts as failure.
                            buySuccess = dataObject.optString("msg").equals("success");
                            if (buySuccess && dataObject.has("remain")) {
                                int remain = dataObject.getInt("remain");
                                UserInfo currentUser = UserInfoManager.getInstance().getCurrentUser();
                                // Stores the server's remaining value directly, replacing the
                                // locally held one, and then saves the user.
                                if (type == 1) {
                                    currentUser.balance = remain;
                                } else {
                                    currentUser.mMusicTicketNum = remain;
                                }
                                UserInfoManager.getInstance().saveUserInfo(currentUser);
                            }
                        } else {
                            // On failure, the status code is appended to the toast text, for
                            // example "(1002)".
                            JSONObject meta = jsonObject.getJSONObject("response_status");
                            int errorCode = meta.getInt("code");
                            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.buy_in_failure) + "(" + errorCode + ")");
                        }
                        for (ListenHistoryListener listenHistoryListener : listeners)
                            listenHistoryListener.onBuyMusicResult(gotData, buySuccess, position, from);
                    }
                    break;
                    case 5: {
                        int unreadNum = 0;
                        if (gotData && dataObject.has("unread_num"))
                            unreadNum = Integer.valueOf(dataObject.getString("unread_num"));

                        // Unboxes the Integer that requestNewListenNum passed as the callback
                        // object.
                        int first = (int) object;
                        for (ListenHistoryListener listenHistoryListener : listeners)
                            listenHistoryListener.onNewListenNum(gotData, unreadNum, first);
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface ListenHistoryListener {
        void onBuyMusicResult(boolean gotData, boolean buySuccess, int position, int from);

        void onCheckPermissionResult(boolean gotData, boolean isAllowBuy, int position, int from);

        void onCachedListenHistory(boolean dataSuccess, int today_num, int total_num, ArrayList<ListenerItem> listeners);

        void onMyListenHistory(int today_num, int total_num, boolean dataSuccess, long reqTime, ArrayList<ListenerItem> listeners);

        void onSongListenHistory(int songId, int today_num, int total_num, boolean dataSuccess, long reqTime, ArrayList<ListenerItem> listeners);

        void onNewListenNum(boolean gotData, int newNum, int first);
    }
}
