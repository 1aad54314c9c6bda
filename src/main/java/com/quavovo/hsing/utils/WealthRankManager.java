/*
 * Fetches wealth rank lists and the user's wealth info from the API and passes the parsed results
 * to registered listeners. requestRank sends a GET whose action code is the rank type, and
 * requestWealthInfo sends a POST with action code 4. onResult routes each 200 response by that
 * code. A rank response is written to a per-type cache file and then dispatched through
 * onRankLoaded. loadRankFromCache runs the stored text through the same parser but reports it
 * through onRankRefreshed.
 */
package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.RichItem;
import com.quavovo.hsing.model.WealthInfo;
import com.quavovo.hsing.utils.http.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.Gson;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WealthRankManager implements ApiClient.Callback {

    /**
     * Created lazily by getInstance with double-checked locking; volatile so other threads never
     * see a half-built instance.
     */
    public static volatile WealthRankManager instance;

    private ArrayList<RankListener> rankListeners = new ArrayList<>();
    private ArrayList<WealthInfoListener> wealthListeners = new ArrayList<>();

    public static WealthRankManager getInstance() {
        if (instance == null) {
            synchronized (WealthRankManager.class) {
                if (instance == null) {
                    instance = new WealthRankManager();
                }
            }
        }
        return instance;
    }
    /**
     * Null listeners are ignored; adding the same listener twice registers it twice, so it is
     * called twice per result.
     */
    public void addRankListener(RankListener l) {
        if (l != null) {
            rankListeners.add(l);
        }
    }
    /**
     * ArrayList.remove drops only the first matching registration.
     */
    public void removeRankListener(RankListener l) {
        if (l != null) {
            rankListeners.remove(l);
        }
    }
    public void addWealthListener(WealthInfoListener l) {
        if (l != null) {
            wealthListeners.add(l);
        }
    }
    public void removeWealthListener(WealthInfoListener l) {
        if (l != null) {
            wealthListeners.remove(l);
        }
    }
    /**
     * The cached text goes through the normal parser with cache=true, so listeners get
     * onRankRefreshed; text that fails to parse as JSON is reported as success=false with an empty
     * list.
     */
    public void loadRankFromCache(int type) {
        File cache = getCacheFile(type);
        String content = FileUtils.readFile(cache, false);
        dispatchRankResult(content, type, true);
    }
    public void requestRank(int type) {
        HashMap<String, Object> param = new HashMap<>();
        // Only types 0 to 3 produce a request; any other value returns without sending anything.
        switch (type) {
            case 0:
                param.put("type", 0);
                break;
            case 1:
                param.put("type", 1);
                break;
            case 2:
                param.put("type", 2);
                break;
            case 3:
                param.put("type", 3);
                break;
            default:
                return;
        }
        param.put("action", "wealth.getWealthRank");
        param.put("source", 1);
        param.put("uid", HSingApplication.getInstance().getUid());
        param.put("token", HSingApplication.getInstance().getToken());
        // The type is passed as both the action code and the tag, so onResult can pick the
        // matching cache file.
        ApiClient.request(ApiConfig.indexUrl, "wealth.getWealthRank", ApiClient.HttpMethod.GET, param,  this, type, type);
    }

    @Override
    public void onResult(int responseCode, String result, int action, Object data) {
        // Non-200 responses are dropped and no listener is called; codes 0 to 3 are rank types and
        // 4 is the wealth-info request.
        if (responseCode == 200) {
            if (action == 0 || action == 1 || action == 2 || action == 3) {
                // The raw body is written before it is parsed, so whatever a 200 response carried
                // becomes this type's cache.
                File cache = getCacheFile(action);
                FileUtils.writeFile(cache, result, false);
                dispatchRankResult(result, action, false);
            } else if (action == 4) {
                parseWealthInfo(result);
            }
        }
    }

    // Maps the rank type (0 daily, 1 weekly, 2 monthly, 3 total) to its cache file.
    private File getCacheFile(int action) {
        File cache = null;
        switch (action) {
            case 0:
                cache = new File(FileUtils.getCacheDir(), "cache_rich_file_daily");
                break;
            case 1:
                cache = new File(FileUtils.getCacheDir(), "cache_rich_file_weekly");
                break;
            case 2:
                cache = new File(FileUtils.getCacheDir(), "cache_rich_file_monthly");
                break;
            case 3:
                cache = new File(FileUtils.getCacheDir(), "cache_rich_file_totally");
                break;
            default:
                // Unknown types fall back to the daily file.
                cache = new File(FileUtils.getCacheDir(), "cache_rich_file_daily");
                break;
        }
        return cache;
    }
    private void parseWealthInfo(String result) {
        try {
            JSONObject jObject = new JSONObject(result);
            // A null or empty error means success; any other error string ends here without
            // notifying wealth listeners.
            String error = ResponseParser.getResponseError(jObject);
            if (error == null || error.equals("")) {
                JSONObject dataObject = jObject.getJSONObject("response_data");
                Gson serializer = new Gson();
                // wealthInfo is read as a string field of response_data and decoded into
                // WealthInfo by Gson.
                WealthInfo wealthInfo = serializer.fromJson(dataObject.getString("wealthInfo"), WealthInfo.class);
                int size = wealthListeners.size();
                for (int i = 0; i < size; i++) {
                    wealthListeners.get(i).onWealthInfo(wealthInfo);
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }
    public void requestWealthInfo() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "wealth.getWealthInfo");
        ApiClient.request(ApiConfig.indexUrl, "wealth.getWealthInfo", ApiClient.HttpMethod.POST,  params, this, 4, null);
    }
    /**
     * Every rank listener is notified whether or not parsing succeeded; cache=true selects
     * onRankRefreshed and false selects onRankLoaded.
     */
    private void dispatchRankResult(String result, int type, boolean cache) {
        ArrayList<RichItem> rList = new ArrayList<>();
        boolean success = false;
        String needX = "";
        String wealthNum = "";
        try {
            JSONObject jObject = new JSONObject(result);
            // A response_status without a code key is treated as success.
            if (!jObject.getJSONObject("response_status").has("code")) {
                JSONObject dataObject = jObject.getJSONObject("response_data");
                JSONArray array = dataObject.getJSONArray("rankList");
                JSONObject lastItem = dataObject.getJSONObject("myRank");
                if (lastItem == null) {
                    needX = "";
                    wealthNum = "";
                } else {
                    if (lastItem.has("rank")) {
                        needX = lastItem.getString("rank");
                        // A rank of "0" is replaced with the localized still_none text; for
                        // example, "0" shows still_none while "12" is passed through unchanged.
                        if ("0".equals(needX)) {
                            needX = ResourceManager.getInstance().getString(R.string.still_none);
                        }
                    } else {
                        needX = "";
                    }

                    // needX and wealthNum stay empty strings when myRank lacks the key, never
                    // null.
                    if (lastItem.has("wealthValue")) {
                        wealthNum = lastItem.getString("wealthValue");
                    } else {
                        wealthNum = "";
                    }
                }
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject j1 = array.getJSONObject(i);

                    RichItem item = RichItem.parseFromJson(j1);
                    rList.add(item);
                }
                // success becomes true only after every item parses; a JSONException part-way
                // leaves it false, but the items already added remain in rList.
                success = true;
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        int size = rankListeners.size();
        for (int i = 0; i < size; i++) {
            RankListener l = rankListeners.get(i);
            if (cache) {
                l.onRankRefreshed(success, rList, type, needX, wealthNum);
            } else {
                l.onRankLoaded(success, rList, type, needX, wealthNum);
            }
        }
    }

    /**
     * needX carries the user's own rank text and wealthNum their wealthValue, as filled in by
     * dispatchRankResult.
     */
    public interface RankListener {
        void onRankLoaded(boolean success, ArrayList<RichItem> items, int type, String needX, String wealthNum);
        void onRankRefreshed(boolean success, ArrayList<RichItem> items, int type, String needX, String wealthNum);
    }
    public interface WealthInfoListener {
        void onWealthInfo(WealthInfo wealth);
    }
}
