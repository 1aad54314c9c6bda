/*
 * Uploads a local file to a host in fixed-size parts, keeping up to three part requests in flight
 * and resuming from parts already recorded as done. start picks the audio file (stage 1) or the
 * chorus/lyric file (stage 2) from the task bean and dispatches the first parts. uploadPart reads
 * one block and PUTs it through ApiClient with a fresh PartListener, which reports byte progress
 * and forwards each result to onResult. Successes record the part number and ETag, then either
 * finish the multipart upload or dispatch the next part. Failures go through handleError, which
 * also dispatches the next part; once every dispatched part has returned with parts still missing,
 * one retry round runs before failure is reported. Counters are changed under a lock on
 * uploadTask, in-flight byte counts under a lock on partProgress, and the task is saved to
 * preferences after each successful part.
 */
package com.quavovo.hsing.utils.ucloud;

import android.text.TextUtils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.Md5Util;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.http.ApiClient;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives part results through onResult, both directly as the ApiClient callback and forwarded
 * from each PartListener; only results tagged with flag 3 are handled.
 */
public class MultiPartUploader implements ApiClient.Callback {
    private UCloud uploadTask;
    private MySong song;
    private EventBus.EventMessage uploadInfo;
    /**
     * Last fraction (0 to 1) posted to the event bus; it only grows, and it is stored as a percent
     * on the song after each successful part.
     */
    private float progress;
    private long lastReportTime;
    /**
     * Denominator for every percent computed here; it is supplied by the caller of start, not read
     * from the file.
     */
    private long totalSize;
    private File uploadFile;
    private int finishedParts;   //上传完成的分片数（成功的+失败的）
    /**
     * Allows exactly one retry round per start: the first time all dispatched parts have returned
     * with the file incomplete, failed parts are re-dispatched; the second time, failure is
     * reported.
     */
    private boolean retried;
    /**
     * Dispatch time in milliseconds, keyed by part number, written each time uploadPart runs.
     */
    private HashMap<Integer, Long> partStartTimes = new HashMap<>();
    /**
     * Bytes written so far by each in-flight part, keyed by that part's PartListener.toString().
     */
    private HashMap<String, Long> partProgress = new HashMap<>();
    /**
     * Part numbers handed out since start or since the last retry round; a part stays here after
     * it fails, so it is not sent twice in one round.
     */
    private ArrayList<Integer> dispatchedParts = new ArrayList<>();
    /**
     * Successful parts counted only in stage 1 and reset only by a stage-1 start, so a stage-2
     * failure report still carries the stage-1 count.
     */
    private int uploadedParts;
    /**
     * Set when a response carries code 500; it turns the final failure into one that also discards
     * the saved upload.
     */
    private boolean fatalError;

    /**
     * The whole task is stored as Gson JSON under the audio file's path, in both stages, so a
     * later run can look it up by that path.
     */
    public void saveState() {
        String json = new Gson().toJson(uploadTask).toString();
        AppPrefs.getInstance().putString2(uploadTask.getBean().getUcloud_audio_File().getFilePath(), json);
    }

    public int getUploadedParts() {
        return uploadedParts;
    }

    public boolean isRetried() {
        return retried;
    }

    /**
     * Clears the per-run counters, then resolves which file to send from the stage. nextPartNumber
     * skips parts already in the part success list, so a restored task only resends missing parts.
     */
    public void start(UCloud ucloud, MySong mySong, EventBus.EventMessage eventMessage, EventBus.EventMessage msg, long total) {
        uploadTask = ucloud;
        song = mySong;
        uploadInfo = eventMessage;
        totalSize = total;
        partStartTimes.clear();
        partProgress.clear();
        dispatchedParts.clear();
        lastReportTime = 0;
        fatalError = false;
        finishedParts = 0;
        retried = false;
        UCloudTokenBean.UploadFileInfo fileInfo = null;
        int stage = uploadTask.getStage();
        if (stage == 1) {
            uploadedParts = 0;
            fileInfo = uploadTask.bean.getUcloud_audio_File();
        } else if (stage == 2) {
            fileInfo = uploadTask.bean.getUcloud_chorus_lyric_File();
        }
        uploadFile = new File(fileInfo.getFilePath());
        // Opens up to three concurrent part uploads; each result then dispatches at most one more
        // part, which keeps the number in flight at three or fewer.
        for (int i = 0; i < 3; i++) {
            int partIndex = nextPartNumber(fileInfo);
            if (partIndex != -1)
                uploadPart(partIndex, fileInfo.getFilePath(), fileInfo.getHost(), fileInfo.getUploadId(), fileInfo.getBlkSize(), fileInfo.getServerId(), fileInfo.getPart(), fileInfo.getKey());
        }
    }

    /**
     * Returns the lowest part number that has neither succeeded nor been dispatched this round,
     * and marks it as dispatched. Example: with 4 parts, successes [0, 2] and dispatched [1], it
     * returns 3; the next call returns -1.
     */
    private int nextPartNumber(UCloudTokenBean.UploadFileInfo fileInfo) {
        for (int i = 0; i < fileInfo.getPartMaxNum(); i++) {
            if (!fileInfo.getPartSuccList().contains(i) && !dispatchedParts.contains(i)) {
                dispatchedParts.add(i);
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onResult(int resultCode, String responseString, int flag, Object userData) {
        if (flag == 3) {
            if (resultCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    // A response carrying a code counts as a failed part; the code reaches
                    // handleError, where 500 marks the error as fatal.
                    if (!ResponseParser.hasNoCode(response)) {
                        int code = ResponseParser.getResponseCode(response);
                        handleError(code);
                        return;
                    }

                    JSONObject resp = ResponseParser.getResponseData(response);
                    int partNumber = resp.optInt("PartNumber");
                    int stage = uploadTask.getStage();
                    UCloudTokenBean.UploadFileInfo fileInfo = null;
                    if (stage == 1) {
                        fileInfo = uploadTask.bean.getUcloud_audio_File();
                    } else if (stage == 2) {
                        fileInfo = uploadTask.bean.getUcloud_chorus_lyric_File();
                    }
                    // Counters, the success list and the dispatch list are shared with handleError
                    // and with other part callbacks, so they are updated under the same lock.
                    synchronized (uploadTask) {
                        ++finishedParts;
                        if (stage == 1) {
                            ++uploadedParts;
                        }
                        fileInfo.getPartSuccList().add(partNumber);
                        fileInfo.setPartNum(fileInfo.getPartNum() + 1);
                        // The ETag comes from the first header in userData, which is the header
                        // named in the submitTask call; its quotes are stripped.
                        Header header = ((Header[]) userData)[0];
                        String etag = header.getValue().replaceAll("\"", "");
                        // ETags are comma-joined in the order parts succeed, not by part number.
                        // For example, "a" followed by "b" gives "a,b".
                        if (TextUtils.isEmpty(fileInfo.geteTag())) {
                            fileInfo.seteTag(etag);
                        } else {
                            fileInfo.seteTag(fileInfo.geteTag() + "," + etag);
                        }
                        song.uploadProgress = (int) (progress * 100);
                        MySongStore.getInstance(HSingApplication.getInstance()).updateSong(song);
                        // Completion is counted in whole blocks. Example: with a 10 MB file and 4
                        // MB blocks, the third success gives 12 MB ≥ 10 MB, and the upload is
                        // finished through the manager.
                        if ((fileInfo.getPartNum() * fileInfo.getBlkSize()) >= uploadFile.length()) {    //上传完毕
                            UploadSongManager.getInstance().finishMultiUpload(fileInfo.getFin(), fileInfo.getHost(), fileInfo.getUploadId(), fileInfo.getKey(), fileInfo.geteTag(), fileInfo.getPartMaxNum(), fileInfo.getServerId());
                        } else {
                            computeProgress(0);
                            int partIndex = nextPartNumber(fileInfo);
                            if (partIndex != -1) {
                                uploadPart(partIndex, fileInfo.getFilePath(), fileInfo.getHost(), fileInfo.getUploadId(), fileInfo.getBlkSize(), fileInfo.getServerId(), fileInfo.getPart(), fileInfo.getKey());
                            } else if (finishedParts == dispatchedParts.size()) {
                                if (!retried) {
                                    retried = true;
                                    finishedParts = 0;
                                    // Clearing the dispatch list makes the failed parts, which are
                                    // absent from the success list, eligible again for
                                    // nextPartNumber.
                                    dispatchedParts.clear();
                                    for (int i = 0; i < 3; i++) {
                                        partIndex = nextPartNumber(fileInfo);
                                        if (partIndex != -1)
                                            uploadPart(partIndex, fileInfo.getFilePath(), fileInfo.getHost(), fileInfo.getUploadId(), fileInfo.getBlkSize(), fileInfo.getServerId(), fileInfo.getPart(), fileInfo.getKey());
                                    }
                                } else {
                                    if (fatalError) {
                                        UploadSongManager.getInstance().discardSavedUpload(true);
                                        reportFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                                    } else {
                                        reportFailure(0, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));   //所有分片都已失败
                                    }
                                }
                            }
                        }
                        // Saved after every success, whichever branch ran, so an interrupted
                        // upload can resume from the recorded parts and ETags.
                        saveState();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleError(0);
                }
            } else {
                handleError(0);
            }
        }
    }

    /**
     * Counts the failed part as finished without adding it to the success list, then follows the
     * same dispatch, retry and final-failure steps as a successful result.
     */
    private void handleError(int errCode) {
        if (errCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            fatalError = true;
        }

        int partIndex;
        int stage = uploadTask.getStage();
        UCloudTokenBean.UploadFileInfo fileInfo = null;
        if (stage == 1) {
            fileInfo = uploadTask.bean.getUcloud_audio_File();
        } else if (stage == 2) {
            fileInfo = uploadTask.bean.getUcloud_chorus_lyric_File();
        }
        synchronized (uploadTask) {
            ++finishedParts;
            computeProgress(0);
            partIndex = nextPartNumber(fileInfo);
            if (partIndex != -1)
                uploadPart(partIndex, fileInfo.getFilePath(), fileInfo.getHost(), fileInfo.getUploadId(), fileInfo.getBlkSize(), fileInfo.getServerId(), fileInfo.getPart(), fileInfo.getKey());
            else if (finishedParts == dispatchedParts.size()) {
                if (!retried) {
                    retried = true;
                    finishedParts = 0;
                    dispatchedParts.clear();
                    for (int i = 0; i < 3; i++) {
                        partIndex = nextPartNumber(fileInfo);
                        if (partIndex != -1)
                            uploadPart(partIndex, fileInfo.getFilePath(), fileInfo.getHost(), fileInfo.getUploadId(), fileInfo.getBlkSize(), fileInfo.getServerId(), fileInfo.getPart(), fileInfo.getKey());
                    }
                } else {
                    if (fatalError) {
                        UploadSongManager.getInstance().discardSavedUpload(true);
                        reportFailure(HttpURLConnection.HTTP_INTERNAL_ERROR, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    } else {
                        reportFailure(errCode, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));   //所有分片都已失败
                    }
                }
            }
        }
    }

    /**
     * Builds the body from one block of the file, tags the request URL with the block's MD5, and
     * hands both to ApiClient; the result arrives later in PartListener.
     */
    private void uploadPart(int partNumber, String uploadFile, String host, String uploadId, int blkSize, String serverId, String part, String filename) {
        AppLogger.info("ConcurrencyUpload", "uUploadPart " + partNumber);
        partStartTimes.put(partNumber, System.currentTimeMillis());
        HashMap<String, String> cloudHeaders = new HashMap<>();
        cloudHeaders.put("Authorization", part);
        cloudHeaders.put("Content-Type", "application/octet-stream");
        RandomAccessFile randomAccessFile = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // Only the bytes actually read are sent, so the last part may be shorter than blkSize;
            // a read at or past end of file gives an empty body.
            byte[] byteArray = new byte[blkSize];
            randomAccessFile = new RandomAccessFile(uploadFile, "r");
            long location = blkSize * partNumber;
            randomAccessFile.seek(location);
            byteArrayOutputStream = new ByteArrayOutputStream();
            int i = randomAccessFile.read(byteArray);
            if (i != -1) {
                byteArrayOutputStream.write(byteArray, 0, i);
            }
            String url = "http://" + host + "/index.php?action=MultiUploadPart&uploadId=" + uploadId + "&partNumber=" + partNumber + "&serverId=" + serverId +
                    "&filename=" + filename + "&uid=" + HSingApplication.getInstance().getUid() + "&token=" + HSingApplication.getInstance().getToken() +
                    "&md5=" + Md5Util.md5OfBytes(byteArrayOutputStream.toByteArray());
            // Flag 3 is the value onResult checks for, and a new PartListener per part gives each
            // part its own progress entry.
            ApiClient.submitTask(url, ApiClient.HttpMethod.PUT, null, byteArrayOutputStream.toByteArray(), new PartListener(), 3, "ETag", cloudHeaders);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A local read failure reports failure straight away without counting a finished part.
            reportFailure(0, "FileNotFoundException");
        } catch (IOException e) {
            e.printStackTrace();
            reportFailure(0, "IOException");
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a MultiUploadPart report with the elapsed seconds since the manager's start time, the
     * stage, the uploaded part count, the file size and the block size, then notifies the manager
     * that the upload failed.
     */
    private void reportFailure(int errCode, String msg) {
        int partNum = 0;
        int stage = uploadTask.getStage();
        UCloudTokenBean.UploadFileInfo fileInfo = null;
        if (stage == 1) {
            fileInfo = uploadTask.bean.getUcloud_audio_File();
        } else if (stage == 2) {
            fileInfo = uploadTask.bean.getUcloud_chorus_lyric_File();
        }
        // The report type is 0 when the manager's savedTimeSpan is -1 and 4 otherwise.
        if (UploadSongManager.getInstance().savedTimeSpan == -1) {
            partNum = fileInfo.getPartMaxNum();
            UploadSongManager.getInstance().reportMultipartUpload(0, partNum, fileInfo.getKey(), fileInfo.getUploadId(), "MultiUploadPart",
                    stage, (System.currentTimeMillis() - UploadSongManager.getInstance().startTime) / 1000, TimeFormatter.formatDateTime(UploadSongManager.getInstance().startTime), uploadedParts, new File(fileInfo.getFilePath()).length(), fileInfo.getBlkSize());
        } else {
            partNum = fileInfo.getPartMaxNum();
            UploadSongManager.getInstance().reportMultipartUpload(4, partNum, fileInfo.getKey(), fileInfo.getUploadId(), "MultiUploadPart",
                    stage, (System.currentTimeMillis() - UploadSongManager.getInstance().startTime) / 1000, TimeFormatter.formatDateTime(UploadSongManager.getInstance().startTime), uploadedParts, new File(fileInfo.getFilePath()).length(), fileInfo.getBlkSize());
        }
        UploadSongManager.getInstance().notifyUploadFailed(errCode, msg);
    }

    // Returns the finished parts' bytes plus len; the task percent counts finished parts only
    private long computeProgress(long len) {
        int uploaded = 0;
        int stage = uploadTask.getStage();
        // Only stage 1 counts finished bytes; in stage 2 the percent set on the task stays 0 and
        // the result is just len.
        if (stage == 1) {
            UCloudTokenBean.UploadFileInfo fileInfo = uploadTask.bean.getUcloud_audio_File();
            uploaded += fileInfo.getBlkSize() * fileInfo.getPartNum();
        }
        long total = len + uploaded;
        // Example: 3 finished 1,048,576-byte blocks with totalSize 10,485,760 gives 3,145,728
        // bytes and 30 percent.
        long percent = uploaded * 100L / totalSize;
        uploadTask.setPercent((int) percent);
        return total;
    }

    /**
     * One instance per part request. Its toString() is the key for that part's bytes in
     * partProgress.
     */
    private class PartListener implements ApiClient.ProgressCallback {
        @Override
        public void onProgress(long length, long written) {
            synchronized (partProgress) {
                partProgress.put(toString(), written);
                Iterator<Map.Entry<String, Long>> iterator = partProgress.entrySet().iterator();
                // Adds the bytes written by every other in-flight part to this part's count, so
                // the fraction covers all concurrent parts.
                long sent = written;
                while (iterator.hasNext()) {
                    Map.Entry<String, Long> entry = iterator.next();
                    if (entry.getKey().equals(toString()))
                        continue;
                    sent += entry.getValue();
                }
                float percent = (float) computeProgress(sent) / totalSize;
                long cur = System.currentTimeMillis();
                // Posts at most once per 10 ms, and only when the fraction has grown, so
                // concurrent callbacks cannot move the progress bar backward.
                if ((cur - lastReportTime) > 10 && percent > progress) {
                    lastReportTime = cur;
                    progress = percent;
                    uploadInfo.data = percent;
                    EventBus.getInstance().post(uploadInfo);
                }
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onResult(int resultCode, String responseString, int flag, Object userData) {
            MultiPartUploader.this.onResult(resultCode, responseString, flag, userData);
            synchronized (partProgress) {
                // The entry is dropped after the result is handled, so a finished part's bytes,
                // now counted through partNum times blkSize, are not counted twice.
                partProgress.remove(toString());
            }
        }
    }
}
