/*
 * Supplies zone lists, cities grouped under nations, from a local cache file or the GetZoneList
 * API, and broadcasts them to registered ZoneListener objects. The singleton keeps one listener
 * list. loadCachedZones reads the zone_list cache file and calls onZoneCacheLoaded.
 * requestZoneList sends the request, and onResult parses the reply, rewrites the cache and calls
 * onZoneListReceived. Both paths flatten the same JSON shape, an array of nations each with id,
 * name and a subzone array, into a list of cities plus child counts.
 */
package com.quavovo.hsing.utils;

import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Zone;
import com.quavovo.hsing.utils.http.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneManager implements ApiClient.Callback{

    /**
     * volatile together with the second null check inside the lock means only one instance is
     * created even when threads race on getInstance.
     */
    private static volatile ZoneManager instance;
    private ZoneManager(){}
    public static ZoneManager getInstance() {
        if (instance == null) {
            synchronized (ZoneManager.class) {
                if (instance == null) {
                    instance = new ZoneManager();
                }
            }
        }
        return instance;
    }

    public interface ZoneListener {
        void onZoneListReceived(boolean success, ArrayList<Zone> list, int list886Size, int otherSize, int requestId);
        void onZoneCacheLoaded(boolean success, ArrayList<Zone> list, int list886Size, int otherSize, int requestId);
    }

    /**
     * Listeners are notified in registration order; addListener ignores a listener that is already
     * present.
     */
    private ArrayList<ZoneListener> listeners = new ArrayList<>();

    public void addListener(ZoneListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ZoneListener listener) {
        listeners.remove(listener);
    }

    public boolean loadCachedZones(int requestId) {
        File cacheFile = new File(FileUtils.getCacheDirectory(), "zone_list");
        boolean success = false;
        ArrayList<Zone> list = new ArrayList<>();
        int count886 = 0;
        int countOther = 0;
        // A missing file still notifies listeners, with success false, an empty list and zero
        // counts.
        if (cacheFile.exists()) {
            try {
                String cache = FileUtils.readFile(cacheFile, false);
                JSONArray array = new JSONArray(cache);
                for (int i = 0; i < array.length(); i++) {
                    Zone nation = new Zone();
                    JSONObject obj = (JSONObject) array.get(i);
                    nation.id = obj.getInt("id");
                    nation.name = obj.getString("name");
                    // Nation objects are not added to list; only their cities go in, each tagged
                    // with the nation name.
                    nation.mIsParent = true;

                    JSONArray array2 = obj.getJSONArray("subzone");
                    if (array2 != null) {
                        for (int j = 0; j < array2.length(); j++) {
                            Zone city = new Zone();
                            JSONObject obj2 = (JSONObject) array2.get(j);
                            city.id = obj2.getInt("id");
                            city.name = obj2.getString("name");
                            city.mParentName = nation.name;
                            list.add(city);
                        }
                        nation.mChildrenCount = array2.length();
                        // Nation 886's count replaces count886, while every other nation adds into
                        // countOther; for example, nation 886 with 2 cities, nation 1 with 1 and
                        // nation 2 with 2 give count886 2 and countOther 3, with five cities in
                        // list.
                        if (nation.id == 886)
                            count886 = nation.mChildrenCount;
                        else
                            countOther += nation.mChildrenCount;
                        success = true;
                    }
                }
            } catch (JSONException e) {
                // A parse error stops reading; listeners then get whatever was parsed so far, and
                // success stays true if a nation was completed.
                e.printStackTrace();
            }
        }
        for (ZoneListener listener : listeners) {
            listener.onZoneCacheLoaded(success, list, count886, countOther, requestId);
        }
        return success;
    }

    public void requestZoneList(int requestId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "GetZoneList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "GetZoneList", ApiClient.HttpMethod.GET, params, this, 1, requestId);
    }

    /**
     * Acts only on requestId 1 and hands tag, cast to int, to listeners as their request id.
     */
    @Override
    public void onResult(int code, String responseBody, int requestId, Object tag) {
        if (code == 200 && !TextUtils.isEmpty(responseBody)) {
            try {
                JSONObject obj = new JSONObject(responseBody);
                // When ResponseParser.hasNoCode is false, listeners still receive
                // onZoneListReceived with success false, an empty list and zero counts.
                boolean success = ResponseParser.hasNoCode(obj);
                if (requestId == 1) {
                    ArrayList<Zone> list = new ArrayList<>();
                    int count886 = 0;
                    int countOther = 0;
                    if (success) {
                        JSONArray array = obj.getJSONArray("response_data");
                        String cache = array.toString();
                        // The raw array is cached before parsing, and only when it is non-empty,
                        // in the same form loadCachedZones reads back.
                        if (array != null && array.length() > 0) {
                            File cacheFile = new File(FileUtils.getCacheDirectory(), "zone_list");
                            FileUtils.writeFile(cacheFile, cache, false);
                        }
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                Zone nation = new Zone();
                                JSONObject obj2 = (JSONObject) array.get(i);
                                nation.id = obj2.getInt("id");
                                nation.name = obj2.getString("name");
                                nation.mIsParent = true;

                                JSONArray array2 = obj2.getJSONArray("subzone");
                                if (array2 != null) {
                                    for (int j = 0; j < array2.length(); j++) {
                                        Zone city = new Zone();
                                        JSONObject obj3 = (JSONObject) array2.get(j);
                                        city.id = obj3.getInt("id");
                                        city.name = obj3.getString("name");
                                        city.mParentName = nation.name;
                                        list.add(city);
                                    }
                                    nation.mChildrenCount = array2.length();
                                    if (nation.id == 886)
                                        count886 = nation.mChildrenCount;
                                    else
                                        countOther += nation.mChildrenCount;
                                }
                            }
                        }
                    }
                    for (ZoneListener listener : listeners) {
                        listener.onZoneListReceived(success, list, count886, countOther, (int)tag);
                    }
                    // Returning here skips the failure notice below, so listeners hear once per
                    // reply.
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Non-200 codes, empty bodies and JSON errors on request 1 all end here with a failure
        // notice; replies for other request ids notify no one.
        if (requestId == 1) {
            for (ZoneListener listener : listeners) {
                listener.onZoneListReceived(false, new ArrayList<Zone>(), 0, 0, (int)tag);
            }
        }
    }

    /**
     * Loads the cached list (onZoneCacheLoaded); SelectZoneActivity2 then asks the network with
     * requestZoneList.
     */
    public void loadZoneList(int requestId) {
        // The boolean result is dropped, so callers see the outcome only through
        // onZoneCacheLoaded.
        loadCachedZones(requestId);
    }
}
