/*
 * Fetches one page of a user's album photos and reports it as an event with code 106, keeping the
 * local album store in step when the first page is loaded. getAlbumPhoto sends start, an optional
 * qty, the album owner's uid and the caller's uid. The response is handled in a task given to
 * ThreadPoolManager.executeShort. A non-empty response_data array is parsed into Photo objects and
 * sent as the event data, and an empty array sets empty. Any exception sets parseError, and a
 * non-200 status sets netInvalid.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.PhotoAlbumDao;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Photo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAlbumPhotoTask {

    private int uid;
    private int start;
    private int qty;
    private EventBus.EventMessage result;

    public GetAlbumPhotoTask(int uid, int start, int qty) {
        this.uid = uid;
        this.start = start;
        this.qty = qty;
        result = new EventBus.EventMessage(106);
        // tag carries the album owner's uid; selfUid below is the logged-in user making the
        // request.
        result.tag = uid;
    }

    public void getAlbumPhoto() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("start", start);
        // A qty of 0 leaves the parameter out of the request entirely.
        if (qty != 0)
            params.put("qty", qty);
        params.put("action", "GetAlbumPhoto");
        params.put("uid", uid);
        params.put("selfUid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "GetAlbumPhoto", ApiClient.HttpMethod.POST, params, new ApiClient.Callback() {
            @Override
            public void onResult(final int statusCode, final String response, int requestCode, Object o) {
                ThreadPoolManager.getInstance().executeShort(new Runnable() {
                    @Override
                    public void run() {
                        if (statusCode == 200) {
                            String responseString = new String(response);
                            result.success = false;
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                JSONArray jsonArray = jsonObject.getJSONArray("response_data");
                                if (jsonArray.length() > 0) {
                                    ArrayList<Photo> albumPhotoList = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Photo photo = Photo.parseJson(jsonArray.optJSONObject(i));
                                        albumPhotoList.add(photo);
                                    }
                                    if (albumPhotoList.size() > 0) {
                                        result.success = true;
                                        result.data = albumPhotoList;
                                        // Only a load starting at offset 0 rewrites the store: the
                                        // owner's rows are deleted and the fetched photos are then
                                        // inserted. Later pages, with start above 0, are returned
                                        // without being stored.
                                        if (start == 0) {
                                            // 将查询到的新纪录加入到列表中
                                            PhotoAlbumDao dao = PhotoAlbumDao.getInstance(HSingApplication.getInstance());
                                            // 将旧纪录清除
                                            dao.deletePhotosByUid(uid);
                                            dao.insertMissingPhotos(uid, albumPhotoList);
                                        }
                                    }
                                } else {
                                    result.empty = true;
                                    // An empty first page clears the owner's stored photos so the
                                    // store matches the empty album; an empty later page leaves
                                    // the store unchanged.
                                    if (start == 0) {
                                        // 将旧纪录清除
                                        PhotoAlbumDao.getInstance(HSingApplication.getInstance()).deletePhotosByUid(uid);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                result.parseError = true;
                            }
                        } else {
                            result.netInvalid = true;
                        }
                        EventBus.getInstance().post(result);
                    }
                });
            }
        }, 0, null);
    }
}
