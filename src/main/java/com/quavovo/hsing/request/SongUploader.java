/*
 * Uploads a recorded song or MV on a long-running pool thread and reports the outcome through
 * three static EventMessage objects posted on the EventBus. doUpload sends the work by one of
 * three routes. Two cloud managers are chosen by song type and Analytics config flags, and the
 * fallback is a direct multipart POST through ApiClient. The persisted isUpLoad state goes to 2
 * while the upload runs, 1 on success and 0 on most failures. While the upload is in flight,
 * HSingApplication.lastActiveTime holds the song's timeSpan. The event messages are static and are
 * recreated on every attempt, so every instance shares the latest ones.
 */
package com.quavovo.hsing.request;

import android.os.Build;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.database.SongFriendsCircleStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.ApiClient.HttpMethod;
import com.quavovo.hsing.utils.http.ApiClient.ProgressCallback;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ucloud.UploadManager;
import com.quavovo.hsing.utils.ucloud.UploadSongManager;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SongUploader {
    /**
     * These hold the arguments of the last startUpload call, so retryUpload can restart with the
     * same privacy and family-sync choice.
     */
    private MySong song;
    private String desc;
    private int syncFamily;
    private int privacy;

    /**
     * Shared by all instances and replaced by initStates on every doUpload, so a subscriber that
     * kept an older reference will not see later results.
     */
    public static EventMessage resultState;
    public static EventMessage listenerState;
    public static EventMessage progressState;

    /**
     * The progress throttling state is also static, so concurrent uploads share it. onStart resets
     * it for each HTTP request.
     */
    private static long lastProgressTime = System.currentTimeMillis();
    private static float lastProgress = 0;

    /**
     * Returns null until initStates has run at least once.
     */
    public static EventMessage getResultState() {
        return resultState;
    }

    public static EventMessage getProgressState() {
        return progressState;
    }

    /**
     * Used on failure paths. It clears the in-flight marker and persists the row as not uploaded
     * (0).
     */
    private static void resetUploadState(MySong item) {
        HSingApplication.lastActiveTime = 0;
        item.isUpLoad = 0;
        MySongStore.getInstance(HSingApplication.getInstance()).updateUploadState(item);
    }

    public static void initStates() {
        resultState = new EventMessage(204);
        listenerState = new EventMessage(210);
        progressState = new EventMessage(207);
    }

    /**
     * The fields are set on the caller's thread before the pool runs doUpload. doUpload reads
     * this.song for its routing, so calling it directly needs song set first.
     */
    public void startUpload(final MySong item, final String desc, final int syncFamily) {
        this.song = item;
        this.desc = desc;
        this.syncFamily = syncFamily;
        this.privacy = item.privacy;
        ThreadPoolManager.getInstance().executeLong(new Runnable() {

            @Override
            public void run() {
                doUpload(item, desc, syncFamily);
            }
        });
    }

    public void retryUpload() {
        // The row is reloaded by timeSpan, so the retry uses the stored desc, but the privacy from
        // the earlier call overrides the stored value. A startUpload call must come first, or song
        // is null here.
        MySong item = MySongStore.getInstance(HSingApplication.getInstance()).queryByTimeSpan(song.timeSpan);
        if (item != null) {
            song = item;
            song.privacy = privacy;
            desc = song.desc;
            startUpload(song, desc, syncFamily);
        } else {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.upload_fail);
        }
    }

    public void doUpload(final MySong item, final String desc, final int syncFamily) {
        // Fresh messages mean no success, error or payload value carries over from a previous
        // attempt.
        initStates();
        listenerState.data = this;
        EventBus.getInstance().post(listenerState);
        // A value of 2 marks the row as in progress before any route is taken.
        item.isUpLoad = 2;
        MySongStore.getInstance(HSingApplication.getInstance()).updateUploadState(item);
        // Cleared to 0 again when a local file is missing or the HTTP response arrives, whatever its status.
        HSingApplication.lastActiveTime = item.timeSpan;
        // Type 1 goes to UploadManager when mvCloudUpload is 1, and other types go to
        // UploadSongManager when songCloudUpload is 1. Everything else falls through to the HTTP
        // path below.
        if (song.type == 1 && Analytics.getConfig().mvCloudUpload == 1) {
            UploadManager.getInstance().setItems(progressState, resultState);
            UploadManager.getInstance().upload(item, desc, syncFamily);
            return;
        }
        if (song.type != 1 && Analytics.getConfig().songCloudUpload == 1) {
            UploadSongManager.getInstance().setUploadListeners(progressState, resultState);
            UploadSongManager.getInstance().uploadSong(item, desc, syncFamily);
            return;
        }
        // The attachments are set only on the direct HTTP path.
        resultState.attachment = item;
        progressState.attachment = item;
        // The device description is sent as a JSON string. network is "mobile" when conn.row is 2,
        // "wifi" otherwise, and left out when there is no active network.
        JSONObject dev = new JSONObject();
        try {
            dev.put("system", "Android " + Build.VERSION.RELEASE);
            dev.put("brand", Build.BRAND);
            dev.put("model", Build.MODEL);
            PairKey conn = NetworkMonitor.queryActiveNetwork();
            if (conn != null) {
                dev.put("network", (conn.row == 2 ? "mobile" : "wifi"));
            }
            dev.put("version", AppUtils.getVersionName(HSingApplication.getInstance()));
            dev.put("headset", item.headset == 1);
            dev.put("volume", item.volume);
        } catch (JSONException ex) {
            ex.printStackTrace();
            resetUploadState(item);
            resultState.parseError = true;
            EventBus.getInstance().post(resultState);
            return;
        }
        // Songs send their mode as type. MVs switch to the UploadMV action and add 3, so mode 2
        // becomes type 5.
        String action = "UploadSong";
        int type = item.mode;
        if (item.type == 1) {
            action = "UploadMV";
            type += 3;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", action);
        params.put("uid", "" + HSingApplication.getInstance().getUid());
        params.put("token", "" + HSingApplication.getInstance().getToken());
        params.put("name", item.SongName);
        params.put("desc", desc);
        params.put("device", dev.toString());
        params.put("musicId", item.getSongID());
        params.put("type", type);
        params.put("privacy", item.privacy);
        params.put("isSyncFamily", syncFamily);
        params.put("start_millisecond", item.mvOffset);
        switch (item.mode) {
            case 1:
                params.put("chorus_id", item.chorusId);
                break;
            case 2:
                // Mode 2 needs a lyric file in tempDir named by timeSpan. If it is absent,
                // lyric_mark_<songId> is copied in from the lyric dir, and if it is still missing
                // the upload fails.
                File lyric = new File(ApiConfig.tempDir, String.valueOf(item.timeSpan));
                if (!lyric.exists()) {
                    // This reads the song field, because the local File named song is only
                    // declared further down.
                    File lyricMark = new File(FileUtils.getLyricDir(), "lyric_mark_" + song.getSongID());
                    if (lyricMark.exists()) {
                        FileUtils.copyFile(lyricMark.getPath(), lyric.getPath());
                    }
                }
                if (!lyric.exists()) {
                    resetUploadState(item);
                    resultState.parseError = true;
                    EventBus.getInstance().post(resultState);
                    return;
                }
                params.put("chorusLyric", lyric);
                break;
            default:
                break;
        }
        // From here on, song names this local audio file, not the field. MVs also need the .mv and
        // .cover files, and any missing one fails before a request is made.
        File song = new File(ApiConfig.tempDir, item.timeSpan + ".hsing");
        if (song.exists()) {
            params.put("song", song);
            if (item.type == 1) {
                File mv = new File(ApiConfig.tempDir, item.timeSpan + ".mv");
                if (mv.exists()) {
                    params.put("mv", mv);
                } else {
                    resetUploadState(item);
                    resultState.parseError = true;
                    EventBus.getInstance().post(resultState);
                    return;
                }
                File mvc = new File(ApiConfig.tempDir, item.timeSpan + ".cover");
                if (mvc.exists()) {
                    params.put("cover_img", mvc);
                } else {
                    resetUploadState(item);
                    resultState.parseError = true;
                    EventBus.getInstance().post(resultState);
                    return;
                }
            }

            ApiClient.doRequest(ApiConfig.indexUrl, action, HttpMethod.POST, params, new ProgressCallback() {

                @Override
                public void onStart() {
                    lastProgressTime = System.currentTimeMillis();
                    lastProgress = 0;
                }

                @Override
                public void onProgress(long total, long current) {
                    // A fraction is posted only when more than 300 ms have passed and it exceeds
                    // the last one. For example, 0.45 arriving 200 ms after 0.40 is dropped, but
                    // at 350 ms it is posted. With total and current both 0 the result is NaN,
                    // which fails the comparison.
                    float progress = 1.0f * current / total;
                    long progressTime = System.currentTimeMillis();
                    if (progressTime - lastProgressTime > 300 && progress > lastProgress) {
                        lastProgressTime = progressTime;
                        lastProgress = progress;
                        progressState.data = progress;
                        EventBus.getInstance().post(progressState);
                    }
                }

                @Override
                public void onResult(int statusCode, String response, int count, Object data) {
                    // Any 200 reply clears the in-flight marker before its body is parsed.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        HSingApplication.lastActiveTime = 0;
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject status = json.getJSONObject("response_status");
                            // A 200 reply can still carry a failure. The presence of a code key,
                            // not its value, marks the failure, and that code becomes payload.
                            if (status.has("code")) {
                                int errCode = status.getInt("code");
                                resetUploadState(item);

                                StringBuilder errDesc = new StringBuilder();
                                // The code is appended with no separator, so code 3 gives the
                                // upload_fail text followed directly by 3.
                                errDesc.append(ResourceManager.getInstance().getString(R.string.upload_fail)).append(errCode);

                                Analytics.reportTypedEvent("upload_works_fail", errDesc.toString());
                                resultState.payload = errCode;
                                if (status.has("error")) {
                                    String error = status.getString("error");
                                    resultState.errorMessage = error;
                                }
                            } else {
                                JSONObject dataJson = json.getJSONObject("response_data");
                                // The id from response_data becomes the item's UploadId and names
                                // the cached copy.
                                int uid = dataJson.getInt("id");

                                item.UploadId = uid;
                                // With timeSpan 123 and id 456, tempDir/123.hsing is copied to
                                // cacheDir/456.hsing and then deleted. The row is marked uploaded
                                // only after this step.
                                File tsong = new File(ApiConfig.tempDir, item.timeSpan + ".hsing");
                                File csong = new File(ApiConfig.cacheDir, uid + ".hsing");
                                if (tsong.exists()) {
                                    FileUtils.copyFile(tsong.getPath(), csong.getPath());
                                    tsong.delete();
                                }
                                item.isUpLoad = 1;
                                MySongStore.getInstance(HSingApplication.getInstance()).updateUploadState(item);
                                // A negative stored count becomes 1 and any other is incremented,
                                // so -1 gives 1 and 4 gives 5.
                                int count1 = AppPreferences.getInstance().getMusicAmount();
                                if (count1 < 0) {
                                    AppPreferences.getInstance().setMusicAmount(1);
                                } else {
                                    count1++;
                                    AppPreferences.getInstance().setMusicAmount(count1);
                                }
                                // The parsed work is stored locally and handed to subscribers,
                                // with its song URL as extra.
                                SongFriendsCircleItem songItem = SongFriendsCircleItem.parseSongFriendsItemFromJson(dataJson);
                                SongFriendsCircleStore.getInstance(HSingApplication.getInstance()).saveWork(songItem);
                                resultState.success = true;
                                resultState.extra = songItem.mSong.getSongUrl();
                                resultState.data = songItem;
                                if (item.recordType == 1) {
                                    Analytics.reportTypedEvent("kroom_upload_artwork", "kroom_upload_artwork");
                                }

                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            resultState.parseError = true;
                            // A row already stored as uploaded (1), whose temp file is gone, stays
                            // so.
                            if (item.isUpLoad != 1) {
                                resetUploadState(item);
                            }
                            // The payload is fixed here and does not come from the reply, and the
                            // raw response text is appended to the analytics message after " : ".
                            resultState.payload = 11161853;
                            StringBuilder errDesc = new StringBuilder();
                            errDesc.append(ResourceManager.getInstance().getString(R.string.upload_fail)).append(" : ").append(response);

                            Analytics.reportTypedEvent("upload_works_fail", errDesc.toString());
                        }
                        // One post follows either branch, so each 200 reply yields exactly one
                        // result event.
                        EventBus.getInstance().post(resultState);
                    } else {
                        HSingApplication.lastActiveTime = 0;
                        // Resets the row to not uploaded (0). payload is the negated HTTP
                        // status, so 500 becomes -500.
                        item.isUpLoad = 0;
                        MySongStore.getInstance(HSingApplication.getInstance()).updateUploadState(item);
                        // For non-200 replies the result is posted before the analytics event is
                        // reported.
                        resultState.netInvalid = true;
                        resultState.payload = -statusCode;
                        EventBus.getInstance().post(resultState);

                        StringBuilder errDesc = new StringBuilder();
                        //-100  网络异常
                        errDesc.append(ResourceManager.getInstance().getString(R.string.upload_fail)).append("-100");
                        Analytics.reportTypedEvent("upload_works_fail", errDesc.toString());
                    }
                }
            }, 0, null, null, 1200, false, true);
        } else {
            // A missing main audio file fails the upload without any network request.
            resetUploadState(item);
            resultState.parseError = true;
            EventBus.getInstance().post(resultState);
        }
    }
}
