/*
 * Deletes a batch of album photos on the server, one POST per photo, and reports the outcome as a
 * single event with code 101. run reuses one parameter map for every photo and changes only pid.
 * Each response that confirms a deletion adds the photo to deletedPhotos and removes its row from
 * the local album store. Once the loop ends, the contents of deletedPhotos decide success and
 * become the event data.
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

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAlbumPhotoTask implements Runnable {
    private ArrayList<Photo> photos = new ArrayList<>();
    private final EventBus.EventMessage result;
    private ArrayList<Photo> deletedPhotos;
    public DeleteAlbumPhotoTask(ArrayList<Photo> photos) {
        // The photos are copied into the task's own list, so later additions to or removals from
        // the caller's list do not change the batch; a null argument makes addAll throw
        // NullPointerException.
        this.photos.addAll(photos);
        deletedPhotos = new ArrayList<>();
        result = new EventBus.EventMessage(101);
    }
    @Override
    public void run() {
        if (photos == null || photos.size() == 0) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "DeleteAlbumPhoto");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());

        for (final Photo photo : photos) {
            // The map is shared across passes, so pid is overwritten for each photo while action,
            // uid and token stay the same.
            params.put("pid", "" + photo.id);
            ApiClient.doRequest(
                    ApiConfig.indexUrl,
                    "DeleteAlbumPhoto",
                    ApiClient.HttpMethod.POST,
                    params,
                    new ApiClient.Callback() {
                        @Override
                        public void onResult(int statusCode, String response, int requestCode, Object o) {
                            // Only a 200 whose response_data is true counts as deleted. A false
                            // value leaves the photo out without setting a flag, while a parse
                            // failure or another status sets parseError or netInvalid, and the
                            // flag stays set on the shared result for the rest of the batch.
                            if (statusCode == 200) {
                                try {
                                    JSONObject jsonObject = new JSONObject(new String(response));
                                    boolean status = jsonObject.getBoolean("response_data");
                                    if (status) {
                                        // 删除成功
                                        deletedPhotos.add(photo);
                                        PhotoAlbumDao.getInstance(HSingApplication.getInstance()).deletePhoto(HSingApplication.getInstance().getUid(), photo.id);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    result.parseError = true;
                                }
                            } else {
                                result.netInvalid = true;
                            }
                        }
                    }, 0, null, null, 0, false, true);
        }

        // Any confirmed deletion counts as success, and data then holds only the confirmed photos,
        // so a partial deletion still reports success.
        if (deletedPhotos.size() != 0) {
            result.success = true;
            result.data = deletedPhotos;
        } else {
            result.success = false;
        }
        EventBus.getInstance().post(result);
    }
}
