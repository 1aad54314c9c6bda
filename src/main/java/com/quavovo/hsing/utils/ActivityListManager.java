/*
 * Fetches a list of banners for a given kind from the index API, caches each non-empty raw reply
 * on disk per kind, and reports cached and fresh lists to registered listeners. requestActivities
 * sends the GET request. onResult parses the reply, writes the cache and notifies listeners.
 * loadCachedActivities reads that same per-kind file back on the calling thread. The shared
 * instance holds the listener list that both paths notify.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.utils.http.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ActivityListManager implements ApiClient.Callback{

    public interface ActivityListListener {
        public void onActivityListResult(boolean success, ArrayList<Banner> banners, String extra, int requestCode);
        public void onCachedActivityList(boolean success, ArrayList<Banner> banners, int requestCode);
    }

    private static volatile ActivityListManager instance;
    /**
     * Double-checked locking: volatile lets threads that skip the lock still see a fully built
     * instance.
     */
    public static ActivityListManager getInstance(){
        if(instance == null){
            synchronized (ActivityListManager.class) {
                if(instance == null){
                    instance = new ActivityListManager();
                    return instance;
                }
            }
        }
        return instance;
    }

    public ArrayList<ActivityListListener> listeners;
    public ActivityListManager(){
        listeners = new ArrayList<ActivityListListener>();
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is notified at most once per
     * event.
     */
    public void addListener(ActivityListListener listener){
        if(listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Listeners are notified even on a miss, with success false and null data when the file is
     * absent or not valid JSON.
     */
    public void loadCachedActivities(int kind, int requestCode){
        boolean success = false;
        ArrayList<Banner> data = null;

        // For example, kind 2 reads "activity_list_2" in the cache directory, the same name
        // onResult writes.
        File f = new File(FileUtils.getCacheDir() + File.separator + "activity_list_" + kind);
        if(f.exists()){
            String content = FileUtils.readFile(f, false);
            try {
                data = parseActivities(content);
                success = true;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        for(ActivityListListener l : listeners){
            l.onCachedActivityList(success, data, requestCode);
        }
    }

    public void removeListener(ActivityListListener listener){
        listeners.remove(listener);
    }


    public void requestActivities(int kind, int requestCode){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "GetActivityList");
        params.put("kind", kind);
        params.put("uid", "" + HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // kind and the boxed requestCode go as the last two arguments; onResult reads its last two
        // parameters as the kind for the cache file and an Integer it casts back.
        ApiClient.request(ApiConfig.indexUrl, "GetActivityList", ApiClient.HttpMethod.GET, params, this, kind, Integer.valueOf(requestCode));
    }

    @Override
    public void onResult(int code, String response, int kind, Object requestCode) {
        // A non-200 reply returns before any listener is told, so no callback fires for that
        // request.
        if(code != 200)
            return;
        boolean success = false;
        ArrayList<Banner> data = null;

        try {
            data = parseActivities(response);
            // parseActivities returns a list or throws, so success is true whenever parsing works,
            // even for an empty list.
            success = data != null;
            // Empty lists are not written, so an earlier cached list for this kind stays on disk.
            if(!data.isEmpty()) {
                File f = new File(FileUtils.getCacheDir() + File.separator + "activity_list_" + kind);
                FileUtils.writeFile(f, response, false);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        for(ActivityListListener l : listeners){
            // The raw response goes out as extra; after a parse failure, data is null and success
            // is false.
            l.onActivityListResult(success, data, response, (Integer) requestCode);
        }
    }

    /**
     * Expects a top-level object with a "response_data" array, and throws JSONException if it is
     * missing; optJSONObject yields null for entries that are not objects, and that null is passed
     * to Banner.parseBannerItem.
     */
    public static ArrayList<Banner> parseActivities(String response) throws JSONException {
        ArrayList<Banner> activities = new ArrayList<Banner>();

        JSONObject json = new JSONObject(response);
        JSONArray array = json.getJSONArray("response_data");

        for (int i = 0; i < array.length(); i++) {
            activities.add(Banner.parseBannerItem(array.optJSONObject(i)));
        }
        return activities;
    }
}
