/*
 * Uploads a recorded song to cloud storage as a resumable multipart upload, then registers the
 * result with the app server. uploadSong gathers device details and the temp file paths, and
 * resumeUpload either continues from a JSON snapshot kept in AppPrefs under the audio file path or
 * asks for fresh tokens. Each server reply comes back through onResult, keyed by a command number
 * (1 tokens, 2 init, 4 finish, 5 complete), which issues the next request. The stage then moves 1
 * to 2 for most songs and on to 3 for mode 2 songs, which carry a second lyric file.
 * MultiPartUploader sends the parts themselves. Progress and outcome go out on the two EventBus
 * messages that setUploadListeners must supply before uploadSong runs, and failed replies plus the
 * final success are logged through reportMultipartUpload.
 */
package com.quavovo.hsing.utils.ucloud;

import android.os.Build;

import com.cwj.hsing.R;
import com.google.gson.Gson;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.database.SongFriendsCircleStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.json.JSONObject;

public class UploadSongManager implements ApiClient.Callback {

    private static final String TAG = "UploadSongManager";

    // -1: no failed upload pending; otherwise the timeSpan of the song whose upload failed. Reset to -1 for a different song.
    public long savedTimeSpan = -1;

    /**
     * Song being uploaded; set by uploadSong and read by every callback, which writes its upload
     * flag back through MySongStore.
     */
    private MySong song;
    private File chunkFile;
    /**
     * Kept from uploadSong so requestUploadTokens can send them, including when resumeUpload falls
     * back to a fresh start.
     */
    private String desc;
    /**
     * Holds the token bean, the current stage and the percent; saveUploadState serializes the
     * whole object, so any field added to it becomes part of the persisted snapshot.
     */
    private UCloud ucloud;
    /**
     * Rebuilt on every uploadSong so its retried flag and uploaded part count describe only the
     * current attempt.
     */
    private MultiPartUploader chunkUploader;
    /**
     * Reused for every post; uploadSong points both attachments at the current song so listeners
     * can tell which upload an event belongs to.
     */
    private EventBus.EventMessage uploadProgress, uploadResult;
    /**
     * Byte length of the audio plus the lyric temp file; the denominator for both the posted
     * progress fraction and the stored percent.
     */
    private long totalSize;

    /**
     * audioFilePath doubles as the AppPrefs key for the saved snapshot, so it must stay identical
     * between the run that saves and the run that resumes.
     */
    private String audioFilePath, lyricFilePath;
    private int syncFamily;

    /**
     * Wall-clock start of the current attempt; reports send the elapsed seconds since it and its
     * formatted value as the begin time.
     */
    public long startTime;

    /**
     * Future of the finish request; onResult drops any reply while this future reports itself
     * cancelled.
     */
    private Future fu;

    /**
     * Name of the most recent request issued, sent as fail_step when a failure is reported.
     */
    private String request_action;
    /**
     * Once true, saveUploadState stops writing snapshots; set by discardSavedUpload(true) after
     * server code 500 and cleared only when resumeUpload finds no snapshot.
     */
    private boolean discard;

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile UploadSongManager ins;

    private UploadSongManager() {
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both passed the first check from each creating one.
     */
    public static UploadSongManager getInstance() {
        if (ins == null) {
            synchronized (UploadSongManager.class) {
                if (ins == null) {
                    ins = new UploadSongManager();
                }
            }
        }
        return ins;
    }

    private void initChunkUploader() {
        chunkUploader = new MultiPartUploader();
    }

    /**
     * Final server call that registers the uploaded files by the token bean's seqId; its reply
     * arrives as command 5. It sends song.desc, not the desc passed to uploadSong. It is reached
     * at stage 2 for most songs and stage 3 for mode 2 songs.
     */
    private void completeMultiUpload() {
        request_action = "CompleteMultiUpload";
        AppLogger.info(TAG, "uploadFinish");
        HashMap<String, Object> param = new HashMap<>();
        param.put("uid", String.valueOf(HSingApplication.getInstance().getUid()));
        param.put("token", HSingApplication.getInstance().getToken());
        param.put("action", "CompleteMultiUpload");
        param.put("seqId", ucloud.bean.getSeqId());
        param.put("desc", song.desc);
        ApiClient.request(ApiConfig.indexUrl, "CompleteMultiUpload", ApiClient.HttpMethod.POST, param, this, 5, null);
    }

    /**
     * Must be called before uploadSong, which writes the song into both messages' attachment
     * fields.
     */
    public void setUploadListeners(EventBus.EventMessage progressMsg, EventBus.EventMessage resultMsg) {
        uploadProgress = progressMsg;
        uploadResult = resultMsg;
    }

    /**
     * Serializes ucloud through a Gson tree and stores it under the audio path held in the token
     * bean; command 1 sets that path to audioFilePath, which is the key resumeUpload reads.
     * Requires ucloud.bean to be set.
     */
    public void saveUploadState() {
        if (!discard) {
            String bson = new Gson().toJsonTree(ucloud).toString();
            AppPrefs.getInstance().putString(ucloud.getBean().getUcloud_audio_File().getFilePath(), bson);
        }
    }

    /**
     * Starts or resumes the upload of one song: checks connectivity, builds the device JSON sent
     * with the token request, measures the temp files, then hands off to resumeUpload.
     */
    public void uploadSong(MySong song, String desc, int syncFamily) {
        AppLogger.info(TAG, "uploadFile " + song.getSongID());

        this.song = song;

        // A different song counts as a first attempt; the same song after a failure keeps
        // savedTimeSpan, so its reports use the retry result codes 4 and 3.
        if (song.timeSpan != savedTimeSpan)
            savedTimeSpan = -1;

        startTime = System.currentTimeMillis();
        initChunkUploader();

        // Set before the network check because even the early failure below posts uploadResult and
        // calls notifyUploadFailed, which reads song.
        uploadResult.attachment = song;
        uploadProgress.attachment = song;

        // Queried before the connectivity check; a null result just leaves the network key out of
        // the JSON.
        PairKey pairKey = NetworkMonitor.queryActiveNetwork();
        if (!NetworkMonitor.isNetworkConnected()) {
            AppLogger.info(TAG, "network not available ");
            notifyUploadFailed(0, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            return;
        }

        JSONObject envJson = new JSONObject();
        try {
            envJson.put("system", "Android " + Build.VERSION.RELEASE);
            envJson.put("brand", Build.BRAND);
            envJson.put("model", Build.MODEL);
            envJson.put("version", AppUtils.getVersionName(HSingApplication.getInstance()));

            if (pairKey != null) {
                // Row 2 is sent as mobile; any other row is sent as wifi.
                envJson.put("network", pairKey.row == 2 ? "mobile" : "wifi");
            }

            // Writes the version key a second time with the same value; JSONObject.put replaces
            // the earlier entry, so the JSON holds one version.
            envJson.put("version", AppUtils.getVersionName(HSingApplication.getInstance()));
            envJson.put("headset", song.headset == 1);
            envJson.put("volume", song.volume);

        } catch (Exception e) {
            e.printStackTrace();
            uploadResult.parseError = true;
            EventBus.getInstance().post(uploadResult);
            return;
        }

        // Temp files are named after timeSpan: audio with a .hsing suffix, lyric with no suffix.
        // File.length returns 0 for a missing file, so a missing lyric file adds nothing to
        // totalSize.
        File songFile = new File(ApiConfig.tempDir + "/" + song.timeSpan + ".hsing");
        File lyricFile = new File(ApiConfig.tempDir + "/" + song.timeSpan);
        totalSize = songFile.length() + lyricFile.length();

        audioFilePath = songFile.getPath();
        lyricFilePath = lyricFile.getPath();

        this.desc = desc;
        this.syncFamily = syncFamily;

        // env is passed along so every fresh-start path inside resumeUpload can still send the
        // device JSON.
        resumeUpload(envJson);
    }

    /**
     * Picks up a saved snapshot if one exists and is under two days old, works out which file the
     * stage refers to, and jumps to whichever step is next: init, part upload, finish or complete.
     */
    private void resumeUpload(JSONObject env) {
        UCloudTokenBean.UploadFileInfo currentUpInfo = null;
        // The snapshot is looked up by the same audio path that saveUploadState writes under.
        String data = AppPrefs.getInstance().getString(audioFilePath, null);

        if (data == null) {

            AppLogger.info(TAG, "save data empty");

            // This is the only place the discard flag is cleared, so a 500 response blocks
            // snapshots until a run finds none saved.
            discard = false;
            ucloud = new UCloud();
            requestUploadTokens(desc, env.toString());

        } else {

            try {

                ucloud = new Gson().fromJson(data, UCloud.class);

                // 2 * 24 * 3600 * 1000 = 172,800,000 ms, which fits in an int. outTime is stamped
                // when the tokens arrive in command 1. An older snapshot is abandoned, and the
                // next save overwrites it under the same key.
                if (System.currentTimeMillis() - ucloud.bean.getOutTime() > 2 * 24 * 3600 * 1000) {

                    AppLogger.info(TAG, "over two days");

                    ucloud = new UCloud();
                    requestUploadTokens(desc, env.toString());

                    return;
                }

                AppLogger.info(TAG, "upload continue");

                int stage = ucloud.getStage();

                // Stage 1 is always the audio file; stage 3 exists only for mode 2 and means the
                // lyric file.
                if (stage == 1)
                    currentUpInfo = ucloud.bean.getUcloud_audio_File();
                else if (stage == 2) {

                    // At stage 2, a mode 2 song is uploading its lyric file. For other modes,
                    // stage 2 means the audio file is finished and only the complete call remains,
                    // so the audio info is used for the part checks.
                    if (song.mode == 2) {
                        currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();
                    } else {
                        currentUpInfo = ucloud.bean.getUcloud_audio_File();
                    }

                } else if (stage == 3) {
                    currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();
                }

                ucloud.bean.getSeqId();

                // Posts the already-uploaded share at once so the UI does not restart from zero on
                // resume.
                long uploadedSize = calcUploadedBytes(0);
                uploadProgress.data = uploadedSize * 1.f / totalSize;
                EventBus.getInstance().post(uploadProgress);

                // No part recorded yet means the init call never finished, so the multipart upload
                // is started again with the stored init authorization.
                if (currentUpInfo.getPartNum() == 0) {
                    initMultiUpload(currentUpInfo.getInit(), currentUpInfo.getHost(), currentUpInfo.getKey());
                } else {

                    chunkFile = new File(currentUpInfo.getFilePath());

                    // All parts are covered when partNum × blkSize reaches the file length. For
                    // example, 3 × 4,194,304 = 12,582,912 ≥ a 10,500,000-byte file, so the code
                    // skips to finish or complete.
                    if (currentUpInfo.getPartNum() * currentUpInfo.getBlkSize() >= chunkFile.length()) {

                        // The final stage for the mode (3 for mode 2, 2 otherwise) means every
                        // file is already finished, so only the complete call is sent; any earlier
                        // stage still needs this file's finish call.
                        if (song.mode == 2) {
                            if (ucloud.getStage() == 3) { // 合唱作品多一个阶段
                                completeMultiUpload();
                            } else {
                                finishMultiUpload(currentUpInfo.getFin(), currentUpInfo.getHost(),
                                        currentUpInfo.getUploadId(), currentUpInfo.getKey(), currentUpInfo.geteTag(), currentUpInfo.getPartMaxNum(), currentUpInfo.getServerId());
                            }
                        } else {
                            if (ucloud.getStage() == 2) { // 独唱作品
                                completeMultiUpload();
                            } else {
                                finishMultiUpload(currentUpInfo.getFin(), currentUpInfo.getHost(),
                                        currentUpInfo.getUploadId(), currentUpInfo.getKey(), currentUpInfo.geteTag(), currentUpInfo.getPartMaxNum(), currentUpInfo.getServerId());
                            }
                        }

                    } else {
                        // Parts remain, so MultiPartUploader resumes from the state kept in
                        // ucloud.
                        chunkUploader.start(ucloud, song, uploadProgress, uploadResult, totalSize);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                ucloud = new UCloud();
                requestUploadTokens(desc, env.toString());
            }
        }
    }

    /**
     * Single callback for every request this class issues; cmd says which one it was, and ext
     * carries the response headers for the finish call. Successful replies trigger the next step,
     * and failed ones are reported and passed to notifyUploadFailed.
     */
    @Override
    public void onResult(int code, String raw, int cmd, Object ext) {
        AppLogger.info(TAG, "onResult " + code + " : " + raw);

        // Lets a cancelled finish request silence all later replies, so no further step is
        // started.
        if (fu != null && fu.isCancelled()) {
            AppLogger.info(TAG, "onResult cancelled");
            return;
        }

        UCloudTokenBean.UploadFileInfo currentUpInfo = null;

        switch (cmd) {
            // Token reply: stores the tokens, saves a snapshot, then starts the audio file's
            // multipart upload.
            case 1:

                if (code == 200) {
                    try {
                        JSONObject obj = new JSONObject(raw);

                        if (ResponseParser.hasNoCode(obj)) {

                            // Timestamp for the two-day expiry check in resumeUpload.
                            long outTime = System.currentTimeMillis();

                            UCloudTokenBean tokens = new Gson().fromJson(obj.getString("response_data"), UCloudTokenBean.class);

                            tokens.setOutTime(outTime);

                            // Records the local paths in the bean so the snapshot key and the part
                            // uploader can locate the files; the empty success lists start part
                            // tracking from nothing.
                            tokens.getUcloud_audio_File().setFilePath(audioFilePath);
                            tokens.getUcloud_audio_File().setPartSuccList(new ArrayList<>());

                            // Only mode 2 uploads the lyric file, so only then is its entry filled
                            // in.
                            if (song.mode == 2) {
                                tokens.getUcloud_chorus_lyric_File().setFilePath(lyricFilePath);
                                tokens.getUcloud_chorus_lyric_File().setPartSuccList(new ArrayList<>());
                            }

                            ucloud.bean = tokens;

                            tokens.getSeqId();

                            // Saved before init starts, so an interruption after this point
                            // resumes with these tokens instead of requesting new ones.
                            saveUploadState();

                            currentUpInfo = tokens.getUcloud_audio_File();
                            initMultiUpload(currentUpInfo.getInit(), currentUpInfo.getHost(), currentUpInfo.getKey());

                        } else {

                            // Code 500 removes the snapshot and also blocks later saves.
                            int errcode = ResponseParser.getResponseCode(obj);
                            if (errcode == 500) {
                                discardSavedUpload(true);
                            }

                            // Result 0 marks a first attempt and 4 a retry of a song whose upload
                            // failed earlier; failed type 1 means the token stage.
                            if (savedTimeSpan == -1) {
                                reportMultipartUpload(0, 0, null, null, request_action, 1, (System.currentTimeMillis() - startTime) / 1000, TimeFormatter.formatDateTime(startTime), 0, 0, 0);
                            } else {
                                reportMultipartUpload(4, 0, null, null, request_action, 1, (System.currentTimeMillis() - startTime) / 1000, TimeFormatter.formatDateTime(startTime), 0, 0, 0);
                            }

                            notifyUploadFailed(errcode, ResponseParser.getResponseError(obj));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        if (savedTimeSpan == -1) {
                            reportMultipartUpload(0, 0, null, null, request_action, 1, (System.currentTimeMillis() - startTime) / 1000, TimeFormatter.formatDateTime(startTime), 0, 0, 0);
                        } else {
                            reportMultipartUpload(4, 0, null, null, request_action, 1, (System.currentTimeMillis() - startTime) / 1000, TimeFormatter.formatDateTime(startTime), 0, 0, 0);
                        }

                        // A reply that cannot be parsed is shown to the user as the network error
                        // text.
                        notifyUploadFailed(0, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }
                }

                break;
            // Init reply: stores the upload id, block size and server id for the current file,
            // works out the part count, saves, then starts the part uploads.
            case 2:

                if (code == 200) {
                    try {

                        JSONObject obj = new JSONObject(raw);
                        if (ResponseParser.hasNoCode(obj)) {

                            JSONObject data = ResponseParser.getResponseData(obj);

                            String uploadId = data.optString("UploadId");
                            int blkSize = data.optInt("BlkSize");
                            String serId = data.optString("ServerId");

                            // Init runs for the audio file at stage 1 and for the lyric file at
                            // stage 2.
                            int stage = ucloud.getStage();

                            if (stage == 1)
                                currentUpInfo = ucloud.bean.getUcloud_audio_File();
                            else if (stage == 2)
                                currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();

                            currentUpInfo.setBlkSize(blkSize);
                            currentUpInfo.setUploadId(uploadId);
                            currentUpInfo.setServerId(serId);

                            long fileLength = new File(currentUpInfo.getFilePath()).length();

                            // Ceiling division: a 10,500,000-byte file with blkSize 4,194,304
                            // gives 2 whole blocks plus a remainder, so partMax is 3. A blkSize of
                            // 0 throws here and lands in the catch below.
                            int partMax = (int) (fileLength / blkSize);
                            if (fileLength % blkSize != 0) partMax++;
                            currentUpInfo.setPartMaxNum(partMax);

                            saveUploadState();

                            // The part uploader then reads the block size and part count saved
                            // above from ucloud.
                            chunkFile = new File(currentUpInfo.getFilePath());

                            chunkUploader.start(ucloud, song, uploadProgress, uploadResult, totalSize);
                        } else {

                            int errcode = ResponseParser.getResponseCode(obj);

                            // As with the token reply, code 500 drops the snapshot and blocks
                            // further saves.
                            if (errcode == 500) {
                                discardSavedUpload(true);
                            }

                            int stage = ucloud.getStage();
                            if (stage == 1)
                                currentUpInfo = ucloud.bean.getUcloud_audio_File();
                            else if (stage == 2)
                                currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();

                            // No parts exist yet at init, so the part count, uploaded number and
                            // block size are reported as 0.
                            if (savedTimeSpan == -1) {
                                reportMultipartUpload(0, 0, currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action,
                                        stage, (System.currentTimeMillis() - startTime) / 1000,
                                        TimeFormatter.formatDateTime(startTime), 0, new File(currentUpInfo.getFilePath()).length(), 0);
                            } else {
                                reportMultipartUpload(4, 0, currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                        (System.currentTimeMillis() - startTime) / 1000, TimeFormatter.formatDateTime(startTime), 0,
                                        new File(currentUpInfo.getFilePath()).length(), 0);
                            }

                            notifyUploadFailed(errcode, ResponseParser.getResponseError(obj));
                        }

                    } catch (Exception e) {
                        // Parse or arithmetic errors are reported with the same context as a
                        // server error, then shown as the network error text.
                        e.printStackTrace();

                        int stage = ucloud.getStage();

                        if (stage == 1)
                            currentUpInfo = ucloud.bean.getUcloud_audio_File();
                        else if (stage == 2)
                            currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();

                        if (savedTimeSpan == -1) {
                            reportMultipartUpload(0, 0, currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action,
                                    stage, (System.currentTimeMillis() - startTime) / 1000,
                                    TimeFormatter.formatDateTime(startTime), 0, new File(currentUpInfo.getFilePath()).length(), 0);
                        } else {
                            reportMultipartUpload(4, 0, currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                    (System.currentTimeMillis() - startTime) / 1000, TimeFormatter.formatDateTime(startTime), 0,
                                    new File(currentUpInfo.getFilePath()).length(), 0);
                        }

                        notifyUploadFailed(0, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }
                }

                break;
            // Finish reply for one file: records its ETag and size, advances the stage, then
            // either starts the lyric file or calls complete.
            case 4:

                if (code == 200) {

                    try {

                        JSONObject resp = new JSONObject(raw);

                        if (ResponseParser.hasNoCode(resp)) {

                            int stage = ucloud.getStage();
                            // ext is the Header array requested by finishMultiUpload; the first
                            // value has its quote marks stripped, so "abc" becomes abc.
                            String etag = ((Header[]) ext)[0].getValue().replaceAll("\"", "");
                            JSONObject data = ResponseParser.getResponseData(resp);
                            long size = data.getLong("FileSize");

                            // After stage 1, mode 2 still has the lyric file to send; every other
                            // mode goes straight to complete.
                            if (stage == 1) { // stage1: audio file

                                if (song.mode == 2) { // 合唱作品

                                    currentUpInfo = ucloud.currSongFileInfo();
                                    currentUpInfo.setFinETag(etag);
                                    currentUpInfo.setFileSize(size);

                                    ucloud.setStage(stage + 1);

                                    // Called after the stage becomes 2 so the percent is
                                    // recomputed from the audio FileSize just stored, before the
                                    // snapshot is saved.
                                    calcUploadedBytes(0);
                                    saveUploadState();

                                    currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();
                                    initMultiUpload(currentUpInfo.getInit(), currentUpInfo.getHost(), currentUpInfo.getKey());

                                } else { // finish multi-part upload

                                    currentUpInfo = ucloud.currSongFileInfo();
                                    currentUpInfo.setFinETag(etag);
                                    currentUpInfo.setFileSize(size);

                                    ucloud.setStage(stage + 1);
                                    // Saving after the stage change lets a resumed run see stage 2
                                    // and go straight to complete.
                                    saveUploadState();

                                    completeMultiUpload();
                                }


                            } else if (stage == 2) { // stage2 : lyric file

                                // Stage 2 here can only be the lyric file of a mode 2 song,
                                // because other modes call complete right after stage 1.
                                currentUpInfo = ucloud.currSongFileInfo();
                                currentUpInfo.setFinETag(etag);
                                currentUpInfo.setFileSize(size);

                                ucloud.setStage(stage + 1);
                                saveUploadState();

                                completeMultiUpload();
                            }

                        } else {

                            int errcode = ResponseParser.getResponseCode(resp);

                            if (errcode == 500) {
                                discardSavedUpload(true);
                            }

                            int stage = ucloud.getStage();

                            if (stage == 1)
                                currentUpInfo = ucloud.bean.getUcloud_audio_File();
                            else if (stage == 2)
                                currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();


                            if (savedTimeSpan == -1) {
                                // The total part number always comes from the audio file, even
                                // when the failure was on the lyric file.
                                reportMultipartUpload(0, ucloud.bean.getUcloud_audio_File().getPartMaxNum(),
                                        currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                        (System.currentTimeMillis() - startTime) / 1000,
                                        TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                        new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());
                            } else {
                                reportMultipartUpload(4, ucloud.bean.getUcloud_audio_File().getPartMaxNum(),
                                        currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                        (System.currentTimeMillis() - startTime) / 1000,
                                        TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                        new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());
                            }

                            notifyUploadFailed(errcode, ResponseParser.getResponseError(resp));

                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        int stage = ucloud.getStage();

                        if (stage == 1)
                            currentUpInfo = ucloud.bean.getUcloud_audio_File();
                        else if (stage == 2)
                            currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();

                        if (savedTimeSpan == -1) {
                            reportMultipartUpload(0, ucloud.bean.getUcloud_audio_File().getPartMaxNum(),
                                    currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                    (System.currentTimeMillis() - startTime) / 1000,
                                    TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                    new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());
                        } else {
                            reportMultipartUpload(4, ucloud.bean.getUcloud_audio_File().getPartMaxNum(),
                                    currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                    (System.currentTimeMillis() - startTime) / 1000,
                                    TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                    new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());
                        }

                        notifyUploadFailed(0, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }
                }

                break;
            // Complete reply: on success, moves the temp audio to the cache under the server id,
            // marks the song uploaded, stores the feed item and posts success; otherwise it
            // reports the failure.
            case 5:

                if (code == 200) {

                    // By now the stage has moved past the last finished file: 2 means the audio
                    // file was last, 3 the lyric file.
                    int stage = ucloud.getStage();

                    if (stage == 2)
                        currentUpInfo = ucloud.bean.getUcloud_audio_File();
                    else if (stage == 3)
                        currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();

                    // measured before the uploaded temp file is removed
                    long fileLength = new File(currentUpInfo.getFilePath()).length();

                    JSONObject resp;
                    int errcode;
                    String errmsg;

                    try {
                        resp = new JSONObject(raw);
                        errcode = ResponseParser.getResponseCode(resp);
                        // errmsg is read only for a non-zero code; a zero code counts as success.
                        errmsg = errcode != 0 ? ResponseParser.getResponseError(resp) : null;
                    } catch (Exception e) {
                        e.printStackTrace();

                        // A reply that cannot be parsed posts parseError instead of going through
                        // notifyUploadFailed, so the song's upload flag is left as it was.
                        uploadResult.parseError = true;
                        EventBus.getInstance().post(uploadResult);

                        if (savedTimeSpan == -1) {
                            reportMultipartUpload(0, ucloud.bean.getUcloud_audio_File().getPartMaxNum(),
                                    currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                    (System.currentTimeMillis() - startTime) / 1000,
                                    TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                    new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());
                        } else {
                            reportMultipartUpload(4, ucloud.bean.getUcloud_audio_File().getPartMaxNum(),
                                    currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                    (System.currentTimeMillis() - startTime) / 1000,
                                    TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                    new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());
                        }

                        // Marks the song as failed so the next attempt on it is reported as a
                        // retry.
                        savedTimeSpan = song.timeSpan;
                        return;
                    }

                    if (errcode != 0) {

                        // Server rejection: the song is marked not uploaded and the error code and
                        // message are posted.
                        HSingApplication.lastActiveTime = 0;
                        song.isUpLoad = 0;
                        MySongStore.getInstance(HSingApplication.getInstance()).updateSong(song);

                        uploadResult.payload = errcode;
                        uploadResult.errorMessage = errmsg;

                        Analytics.logEvent("upload_works_fail", ResourceManager.getInstance().getString(R.string.upload_fail) + errcode);

                        EventBus.getInstance().post(uploadResult);

                        // Code 10011 drops the snapshot without blocking later saves; any other
                        // code keeps it, so the next attempt resumes straight at complete.
                        if (errcode == 10011) {
                            discardSavedUpload(false);
                        }

                        if (savedTimeSpan == -1) {
                            reportMultipartUpload(0, ucloud.bean.getUcloud_audio_File().getPartMaxNum(),
                                    currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                    (System.currentTimeMillis() - startTime) / 1000,
                                    TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                    new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());
                        } else {
                            reportMultipartUpload(4, ucloud.bean.getUcloud_audio_File().getPartMaxNum(),
                                    currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action, stage,
                                    (System.currentTimeMillis() - startTime) / 1000,
                                    TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                    new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());
                        }

                        savedTimeSpan = song.timeSpan;
                        return;
                    }

                    try {

                        HSingApplication.lastActiveTime = 0;

                        JSONObject songJson = resp.getJSONObject("response_data");

                        int songId = songJson.getInt("id");
                        // The server id becomes the song's UploadId and the cached file's name.
                        song.UploadId = songId;

                        // Copies the temp audio into the cache dir as songId.hsing and deletes the
                        // original; fileLength above was read before this delete.
                        File srcFile = new File(ApiConfig.tempDir, song.timeSpan + ".hsing");
                        File dstFile = new File(ApiConfig.cacheDir, songId + ".hsing");
                        FileUtils.copyFile(srcFile.getPath(), dstFile.getPath());
                        srcFile.delete();

                        song.isUpLoad = 1;
                        MySongStore.getInstance(HSingApplication.getInstance()).updateSong(song);

                        // A negative stored count is treated as no count, so the total starts at
                        // 1.
                        int musicAmount = AppPreferences.getInstance().getMusicAmount();
                        if (musicAmount < 0) {
                            AppPreferences.getInstance().setMusicAmount(1);
                        } else {
                            AppPreferences.getInstance().setMusicAmount(musicAmount + 1);
                        }

                        // The reply is stored as a friends-circle item and handed to listeners
                        // through extra and data; any exception in this block is only logged, and
                        // success is still posted below.
                        SongFriendsCircleItem bean = SongFriendsCircleItem.parseSongFriendsItemFromJson(songJson);
                        SongFriendsCircleStore.getInstance(HSingApplication.getInstance()).saveWork(bean);
                        uploadResult.extra = bean.mSong.getSongUrl();
                        uploadResult.data = bean;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    uploadResult.success = true;
                    EventBus.getInstance().post(uploadResult);
                    // Removes the snapshot so a later upload of the same path starts fresh.
                    discardSavedUpload(false);

                    if (savedTimeSpan == -1) {

                        // Result 1 is a clean success and 2 a success after part retries; 3 below
                        // is a success on a song that had failed before. The fail step is none and
                        // the type 0.
                        int multiUpload = 1;
                        if (chunkUploader.isRetried())
                            multiUpload = 2;

                        reportMultipartUpload(multiUpload, ucloud.bean.getUcloud_audio_File().getPartMaxNum(), currentUpInfo.getKey(),
                                currentUpInfo.getUploadId(), "none", 0,
                                (System.currentTimeMillis() - startTime) / 1000,
                                TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                fileLength, currentUpInfo.getBlkSize());

                    } else {
                        reportMultipartUpload(3, ucloud.bean.getUcloud_audio_File().getPartMaxNum(), currentUpInfo.getKey(),
                                currentUpInfo.getUploadId(), "none", 0,
                                (System.currentTimeMillis() - startTime) / 1000,
                                TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                fileLength, currentUpInfo.getBlkSize());
                    }
                }
                break;
        }
        // HTTP failure for any command: reported with whatever file context the command has, then
        // shown as the network error text.
        if (code != 200) {

            // The token request has no file info yet, so only the timing fields are sent.
            if (cmd == 1) {

                if (savedTimeSpan == -1) {
                    reportMultipartUpload(0, 0, null, null, request_action, 1, (System.currentTimeMillis() - startTime) / 1000, TimeFormatter.formatDateTime(startTime), 0, 0, 0);
                } else {
                    reportMultipartUpload(4, 0, null, null, request_action, 1, (System.currentTimeMillis() - startTime) / 1000, TimeFormatter.formatDateTime(startTime), 0, 0, 0);
                }

            } else {

                int stage = ucloud.getStage();

                // Complete runs after the stage has advanced, so its stage-to-file mapping is
                // shifted by one from init and finish.
                if (cmd == 5) {

                    if (stage == 2)
                        currentUpInfo = ucloud.bean.getUcloud_audio_File();
                    else if (stage == 3)
                        currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();

                } else {

                    if (stage == 1)
                        currentUpInfo = ucloud.bean.getUcloud_audio_File();
                    else if (stage == 2)
                        currentUpInfo = ucloud.bean.getUcloud_chorus_lyric_File();

                }

                // A failed init has no parts yet, so the part fields are reported as 0.
                if (cmd == 2) {

                    if (savedTimeSpan == -1) {
                        reportMultipartUpload(0, 0, currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action,
                                stage, (System.currentTimeMillis() - startTime) / 1000,
                                TimeFormatter.formatDateTime(startTime), 0, new File(currentUpInfo.getFilePath()).length(), 0);
                    } else {
                        reportMultipartUpload(4, 0, currentUpInfo.getKey(), currentUpInfo.getUploadId(), request_action,
                                stage, (System.currentTimeMillis() - startTime) / 1000,
                                TimeFormatter.formatDateTime(startTime), 0, new File(currentUpInfo.getFilePath()).length(), 0);
                    }

                } else {

                    if (savedTimeSpan == -1) {

                        reportMultipartUpload(0, ucloud.bean.getUcloud_audio_File().getPartMaxNum(), currentUpInfo.getKey(),
                                currentUpInfo.getUploadId(), request_action, stage,
                                (System.currentTimeMillis() - startTime) / 1000,
                                TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());

                    } else {
                        reportMultipartUpload(4, ucloud.bean.getUcloud_audio_File().getPartMaxNum(), currentUpInfo.getKey(),
                                currentUpInfo.getUploadId(), request_action, stage,
                                (System.currentTimeMillis() - startTime) / 1000,
                                TimeFormatter.formatDateTime(startTime), chunkUploader.getUploadedParts(),
                                new File(currentUpInfo.getFilePath()).length(), currentUpInfo.getBlkSize());
                    }

                }

            }

            notifyUploadFailed(code, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));

            // HTTP 400 drops the snapshot but, unlike code 500, leaves later saves allowed.
            if (code == 400) {

                discardSavedUpload(false);
            }
        }
    }

    /**
     * Shared failure path: marks the song for retry reporting, clears its upload flag in
     * MySongStore, and posts uploadResult with success false and the given code.
     */
    public void notifyUploadFailed(int code, String msg) {

        // The next uploadSong for this song keeps savedTimeSpan, so its reports use codes 4 and 3.
        savedTimeSpan = song.timeSpan;

        HSingApplication.lastActiveTime = 0;
        song.isUpLoad = 0;

        MySongStore.getInstance(HSingApplication.getInstance()).updateSong(song);

        uploadResult.success = false;
        uploadResult.payload = code;
        // A null msg leaves whatever extra the message already held.
        if (msg != null)
            uploadResult.extra = msg;

        EventBus.getInstance().post(uploadResult);
    }

    /**
     * Asks the app server for multipart tokens for this song, sending device as the JSON string
     * built in uploadSong; the reply arrives as command 1.
     */
    private void requestUploadTokens(String desc, String device) {

        request_action = "GetMultiUploadToken";

        AppLogger.info(TAG, "initTokens");

        HashMap<String, Object> param = new HashMap<>();
        param.put("action", "GetMultiUploadToken");
        param.put("uid", "" + HSingApplication.getInstance().getUid());
        param.put("token", "" + HSingApplication.getInstance().getToken());
        param.put("name", song.SongName);
        param.put("desc", desc);
        param.put("device", device);
        param.put("musicId", song.getSongID());
        param.put("type", song.mode);
        param.put("privacy", song.privacy);
        param.put("isSyncFamily", syncFamily);
        param.put("start_millisecond", song.mvOffset);

        // chorus_id is sent only for mode 1.
        if (song.mode == 1)
            param.put("chorus_id", song.chorusId);

        ApiClient.request(ApiConfig.indexUrl, "GetMultiUploadToken", ApiClient.HttpMethod.POST, param, this, 1, null);
    }

    /**
     * Opens a multipart upload on the given host for one file, using the authorization string from
     * the token bean. The body is flagged empty, and the reply arrives as command 2.
     */
    private void initMultiUpload(String authorization, String host, String filename) {

        request_action = "MultiUploadInit";

        AppLogger.info(TAG, "uInitUpload");

        HashMap<String, Object> params = new HashMap<>();
        params.put("tag_empty_body", true);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorization);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        ApiClient.requestAsync("http://" + host + "/index.php?action=MultiUploadInit&filename=" + filename
                        + "&uid=" + HSingApplication.getInstance().getUid() + "&token=" + HSingApplication.getInstance().getToken(),
                "MultiUploadInit", ApiClient.HttpMethod.POST, params, this, 2, null, headers, 0, false);

    }

    /**
     * Asks the storage host to assemble the uploaded parts, sending etag_json as a plain-text
     * body. The "ETag" argument asks for that response header to be returned as ext with command
     * 4. The returned Future is kept in fu so onResult can ignore replies after cancellation.
     */
    public void finishMultiUpload(String authorization, String host, String uploadId, String key, String etag_json, int partMaxNum, String serverId) {

        request_action = "MultiUploadFin";

        AppLogger.info(TAG, "uFinishUpload");

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorization);
        headers.put("Content-Type", "text/plain");

        fu = ApiClient.submitTask("http://" + host + "/index.php?action=MultiUploadFin&uploadId=" + uploadId
                + "&filename=" + key + "&totalNumber=" + partMaxNum
                + "&serverId=" + serverId + "&uid=" + HSingApplication.getInstance().getUid() + "&token=" + HSingApplication.getInstance().getToken()
                , ApiClient.HttpMethod.POST, etag_json, null, this, 4, "ETag", headers);
    }

    /**
     * Returns others plus the bytes already on the server and stores the audio share as a whole
     * percent in ucloud. At stage 1 it counts the finished audio parts; at later stages it counts
     * the whole audio file.
     */
    private long calcUploadedBytes(long others) {
        long uploadingFileOffset = 0;
        int stage = ucloud.getStage();
        if (stage == 1) {
            // 当前正在传音频
            UCloudTokenBean.UploadFileInfo uploadFileInfo = ucloud.bean.getUcloud_audio_File();
            // Widened to long before multiplying so large files do not wrap in int arithmetic;
            // 4,194,304 × 2 = 8,388,608 bytes.
            uploadingFileOffset = (long) uploadFileInfo.getBlkSize() * uploadFileInfo.getPartNum();
        } else if (stage == 2 || stage == 3) {
            int completeFileOffset = (int) ucloud.bean.getUcloud_audio_File().getFileSize();
            uploadingFileOffset = completeFileOffset;
        }
        long totalUploaded = others + uploadingFileOffset;
        // Only audio bytes count toward the percent: 8,388,608 × 100 / 10,000,000 = 83. A
        // totalSize of 0 would throw here.
        ucloud.setPercent((int) (uploadingFileOffset * 100 / totalSize));
        return totalUploaded;
    }

    /**
     * Deletes the saved snapshot for the current audio path. true also stops future saves until
     * resumeUpload next finds no snapshot, while false only deletes.
     */
    public void discardSavedUpload(boolean discardNext) {

        // The flag is only ever raised here, never lowered.
        if (discardNext)
            discard = discardNext;

        AppPrefs.getInstance().remove(ucloud.getBean().getUcloud_audio_File().getFilePath());

    }

    /**
     * Sends one multipart_upload analytics record. From the callers, result 0 and 4 are failures
     * on a first and a repeated attempt, 1 and 2 are successes without and with part retries, and
     * 3 is a success after an earlier failure.
     */
    public void reportMultipartUpload(int result, int totalNum, String filename, String uploadId, String failStep, int failedType,
                                      long timeLong, String beginTime, int uploadedNum, long fileSize, long blockSize) {
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put("result", result);

            // A zero part count and null filename or uploadId are left out of the record rather
            // than sent empty.
            if (totalNum != 0)
                wrapper.put("totalNumber", totalNum);
            if (filename != null)
                wrapper.put("filename", filename);
            if (uploadId != null)
                wrapper.put("uploadId", uploadId);

            wrapper.put("fail_step", failStep);
            wrapper.put("fail_ftype", failedType);
            wrapper.put("uid", HSingApplication.getInstance().getUid());
            wrapper.put("timelong", timeLong);
            wrapper.put("begintime", beginTime);
            wrapper.put("uploadedNumber", uploadedNum);
            wrapper.put("filesize", fileSize);
            wrapper.put("blocksize", blockSize);
            // songtype tells apart mode 2 uploads, which have an extra lyric stage, from the
            // others.
            wrapper.put("songtype", song.mode);

            // Errors while building the record are only logged, so reporting never interrupts the
            // upload flow.
            Analytics.reportLog("multipart_upload", wrapper.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
