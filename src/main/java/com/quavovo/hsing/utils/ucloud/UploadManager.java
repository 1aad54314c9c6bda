/*
 * Uploads a recorded song's video, audio, cover and, in mode 2, a chorus-lyric folder to cloud
 * storage as resumable multipart uploads, then registers the work with the app server. upload()
 * builds a device-info JSON and the total byte count, and resume() either restores a saved session
 * from AppPrefs or requests fresh tokens. Every server reply returns to onResult by request code:
 * 1 tokens, 2 init, 3 part, 4 finish, 5 complete. Each reply triggers the next request, so the
 * chain moves file by file through the session stage and saves its state after each step. setItems
 * must supply the two event messages before upload(), and all state lives in the one shared
 * instance.
 */
package com.quavovo.hsing.utils.ucloud;

import android.os.Build;
import android.text.TextUtils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.database.SongFriendsCircleStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.UserInfoManager;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager implements ApiClient.Callback {

	private static final String TAG = "UploadManager";

	/**
	 * Holds the task for the latest part or finish request; onResult ignores any reply once this
	 * task is cancelled.
	 */
	private Future pendingFuture;
	/**
	 * Analytics fields for the "mv_upload" report; reset() creates a new map for each upload.
	 */
	private HashMap<String, String> params;
	/**
	 * Sum of the lengths of the three temp media files; it is the denominator for every progress
	 * fraction.
	 */
	private long totalSize;
	private long startTime;
	private long partStartTime;
	/**
	 * Per-part timings built as "partNumber:seconds;" entries, for example "0:1.250;1:0.980;".
	 */
	private String partInfo;
	private int seqId;
	/**
	 * Together with lastProgressTime, throttles progress events so they are posted at most every
	 * 300 ms and only when the fraction rises.
	 */
	private float lastProgress;
	private long lastProgressTime;
	private MySong song;
	private EventBus.EventMessage uploadItem;
	private EventBus.EventMessage progressItem;
	private String desc;
	private int syncFamily;
	private String mvPath;
	private String hsingPath;
	private String coverPath;
	private String folderPath;
	/**
	 * The file of the current stage; its length is compared with partNum * blkSize to decide
	 * whether every part has been sent.
	 */
	private File currentFile;

	/**
	 * Holds the token bean and the current stage; it is serialized to AppPrefs so an interrupted
	 * upload can continue later.
	 */
	private UCloud session;

	/**
	 * Double-checked locking; it relies on the volatile instance field so other threads see a
	 * fully built object.
	 */
	public static UploadManager getInstance() {
		if (instance == null) {
			synchronized (UploadManager.class) {
				if (instance == null) {
					instance = new UploadManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Passed to part uploads so their progress and result callbacks reach this instance.
	 */
	private CallbackForwarder callback = new CallbackForwarder();

	private UploadManager() {

	}

	/**
	 * Clears per-upload timing and analytics state; session and seqId are replaced later by
	 * resume() or the token reply.
	 */
	private void reset() {
		params = new HashMap<>();
		partInfo = "";
		startTime = 0;
		partStartTime = 0;
		lastProgressTime = 0;
		lastProgress = 0.0f;
	}

	public void setItems(EventBus.EventMessage progressItem, EventBus.EventMessage uploadItem) {
		this.progressItem = progressItem;
		this.uploadItem = uploadItem;
	}

	/**
	 * The saved session is keyed by the cover temp path, which equals coverPath. Removing it makes
	 * the next upload of this song request new tokens.
	 */
	public void removeCoverCache() {
		String key = session.getBean().getUcloud_mv_cover_File().getFilePath();
		AppPrefs.getInstance().remove(key);
	}

	/**
	 * Writes the whole session, including stage, part numbers and ETags, under the same key that
	 * resume() reads.
	 */
	public void saveState() {
		Gson gson = new Gson();
		String data = gson.toJson(session).toString();

		String key = session.getBean().getUcloud_mv_cover_File().getFilePath();
		AppPrefs.getInstance().putString(key, data);
	}

	/**
	 * Example: totalSize is 10,000,000 and the stage is 2, with a finished 6,000,000-byte video
	 * and two 1,000,000-byte audio parts done. If 500,000 bytes of the current part have been
	 * sent, the sum is 8,500,000 and 0.85 is posted.
	 */
	public void onProgress(long current, long total) {
		// ApiClient passes (part length, bytes sent), so total holds the bytes sent so far.
		long uploaded = getUploadedBytes(total);
		float percent = (uploaded / (float) totalSize);
		long time = System.currentTimeMillis();
		if (time - lastProgressTime > 300 && percent > lastProgress) {
			lastProgressTime = time;
			lastProgress = percent;
			progressItem.data = percent;
			EventBus.getInstance().post(progressItem);
		}

	}

	/**
	 * Goes through getInstance(), which is the same object as the outer instance because the class
	 * is a singleton.
	 */
	private class CallbackForwarder implements ApiClient.ProgressCallback {

		@Override
		public void onStart() {
		}

		@Override
		public void onResult(int state, String response, int requestCode, Object extra) {
			UploadManager.getInstance().onResult(state, response, requestCode, extra);
		}

		@Override
		public void onProgress(long current, long total) {
			UploadManager.getInstance().onProgress(current, total);
		}
	}

	/**
	 * Attaches the song to both events so listeners know which song each message is about.
	 */
	public void upload(MySong item, String desc, int syncFamily) {
		song = item;

		AppLogger.info(TAG, "uploadFile " + song.getSongID());
		reset();
		uploadItem.attachment = song;
		progressItem.attachment = song;

		PairKey net = NetworkMonitor.queryActiveNetwork();

		if (!NetworkMonitor.isNetworkConnected()) {
			AppLogger.info(TAG, "network not available ");
			notifyFailure(0, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
			return;
		}

		JSONObject extData = new JSONObject();

		try {
			extData.put("system", "Android " + Build.VERSION.RELEASE);
			extData.put("brand", Build.BRAND);
			extData.put("model", Build.MODEL);
			extData.put("version", AppUtils.getVersionName(HSingApplication.getInstance()));

			if (net != null) {
				// Network type 2 is reported as "mobile", and any other type as "wifi".
				extData.put("network", (net.row == 2) ? "mobile" : "wifi");
			}
			extData.put("version", AppUtils.getVersionName(HSingApplication.getInstance()));
			extData.put("headset", (song.headset == 1));
			extData.put("volume", song.volume);
		} catch (JSONException e) {
			e.printStackTrace();
			uploadItem.parseError = true;
			EventBus.getInstance().post(uploadItem);
			return;
		}

		// temporary file for uploading
		String base = ApiConfig.tempDir + "/" + song.timeSpan;
		// All paths derive from song.timeSpan under tempDir; the bare folder path is used only for
		// the chorus-lyric upload in mode 2.
		File fileMv = new File(base + ".mv");
		File fileAudio = new File(base + ".hsing");
		File fileImage = new File(base + ".cover");
		File fileFolder = new File(base);

		// File.length() returns 0 for a missing file, so an absent file adds nothing to the total.
		totalSize = fileMv.length() + fileAudio.length() + fileImage.length();

		mvPath = fileMv.getPath();
		hsingPath = fileAudio.getPath();
		coverPath = fileImage.getPath();
		folderPath = fileFolder.getPath();

		this.desc = desc;
		this.syncFamily = syncFamily;

		resume(extData);
	}

	/**
	 * With no saved data, a new session starts with a token request. Otherwise the saved stage
	 * picks the file to continue and the point within it.
	 */
	private void resume(JSONObject extData) {
		String data = AppPrefs.getInstance().getString(coverPath, null);
		UCloudTokenBean.UploadFileInfo info = null;
		String device = extData.toString();

		if (data == null) {
			AppLogger.info(TAG, "save data empty");
			session = new UCloud();
			initTokens(desc, device);
		} else {
			try {
				Gson gson = new Gson();
				session = gson.fromJson(data, UCloud.class);

				// saved progress expires after two days
				if (System.currentTimeMillis() - session.bean.getOutTime() > 2L * 24 * 60 * 60 * 1000) {
					AppLogger.info(TAG, "over two days");
					session = new UCloud();
					initTokens(desc, device);
					return;
				}

				AppLogger.info(TAG, "upload continue");

				// Stage 1 is the video, 2 the audio, 3 the cover, and 4 the chorus lyric in mode
				// 2. In other modes stage 4 is set after the cover finishes. Stage 5 is set after
				// the chorus lyric finishes.
				int state = session.getStage();
				if (state == 1) {
					info = session.bean.getUcloud_mv_File();
				} else if (state == 2) {
					info = session.bean.getUcloud_mv_audio_File();
				} else if (state == 3) {
					info = session.bean.getUcloud_mv_cover_File();
				} else if (state == 4) {
					if (song.mode == 2) {
						info = session.bean.getUcloud_mv_chorus_lyric_File();
					} else {
						info = session.bean.getUcloud_mv_cover_File();
					}
				} else if (state == 5) {
					info = session.bean.getUcloud_mv_chorus_lyric_File();
				}

				seqId = session.bean.getSeqId();
				// Only finished parts and files count here, because currFileSent is 0.
				progressItem.data = getUploadedBytes(0) * 1f / totalSize;
				EventBus.getInstance().post(progressItem);

				// A part number of 0 means no part was acknowledged, so a new multipart upload is
				// started and the stored upload id is not reused.
				if (info.getPartNum() == 0) {
					initUpload(info.getInit(), info.getHost(), info.getKey());
				} else {
					currentFile = new File(info.getFilePath());
					// Example: blkSize 4 MiB, partNum 3 and a 10 MiB file give 12 MiB ≥ 10 MiB, so
					// every part was sent. At the last stage (5 in mode 2, 4 otherwise) only
					// registration remains; otherwise the file is finished with the collected
					// ETags.
					if (info.getPartNum() * info.getBlkSize() >= currentFile.length()) {
						if (song.mode == 2) {
							if (session.getStage() == 5) {
								completeUpload();
							} else {
								finishUpload(info.getFin(), info.getHost(), info.getUploadId(), info.getKey(),
										info.geteTag());
							}
						} else {
							if (session.getStage() == 4) {
								completeUpload();
							} else {
								finishUpload(info.getFin(), info.getHost(), info.getUploadId(), info.getKey(),
										info.geteTag());
							}
						}

					} else {
						uploadPart(info.getPartNum(), info.getFilePath(), info.getHost(), info.getUploadId(),
								info.getBlkSize(), info.getPart(), info.getKey());
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				session = new UCloud();

				initTokens(desc, device);
			}
		}

	}

	/**
	 * Handles replies by the request code each sender passes (1–5). A non-200 state skips its case
	 * body and is reported at the end of the method.
	 */
	@Override
	public void onResult(int state, String response, int requestType, Object extra) {
		AppLogger.info(TAG, "onResult " + state + " : " + response);

		if (pendingFuture != null && pendingFuture.isCancelled()) {
			AppLogger.info(TAG, "onResult cancelled");
			return;
		}

		switch (requestType) {
		case 1: // initTokens
			if (state == 200) {
				try {
					JSONObject resp = new JSONObject(response);
					if (ResponseParser.hasNoCode(resp)) {
						long time = System.currentTimeMillis();

						Gson gson = new Gson();
						String serverData = resp.getString("response_data");
						UCloudTokenBean bean = gson.fromJson(serverData, UCloudTokenBean.class);

						// Timestamp for the two-day expiry check in resume().
						bean.setOutTime(time);
						// Each stage's info carries its local file, so a restored session knows
						// which file to read.
						bean.getUcloud_mv_File().setFilePath(mvPath);
						bean.getUcloud_mv_audio_File().setFilePath(hsingPath);
						bean.getUcloud_mv_cover_File().setFilePath(coverPath);
						if (song.mode == 2) {
							bean.getUcloud_mv_chorus_lyric_File().setFilePath(folderPath);
						}
						session.bean = bean;

						seqId = bean.getSeqId();
						// Saved before the first init, so an interruption from here on resumes
						// with the same tokens.
						saveState();

						UCloudTokenBean.UploadFileInfo info = bean.getUcloud_mv_File();

						initUpload(info.getInit(), info.getHost(), info.getKey());
					} else {
						int resultCode = ResponseParser.getResponseCode(resp);
						String resultMsg = ResponseParser.getResponseError(resp);

						notifyFailure(resultCode, resultMsg);

					}

				} catch (JSONException e) {
					e.printStackTrace();
					notifyFailure(0, "JSONException");
				}
			}
			break;
		case 2:// initUpload
			if (state == 200) {
				try {
					JSONObject resp = new JSONObject(response);
					// optInt yields 0 when BlkSize is missing; blkSize sets both the slice size
					// and the completion test.
					String uploadId = resp.optString("UploadId");
					int blkSize = resp.optInt("BlkSize");

					UCloudTokenBean.UploadFileInfo info = null;
					// Stage 4 maps only to the chorus lyric here, because other modes go from
					// stage 4 straight to registration and never start an upload there.
					int stage = session.getStage();

					if (stage == 1) {
						info = session.bean.getUcloud_mv_File();
					} else if (stage == 2) {
						info = session.bean.getUcloud_mv_audio_File();
					} else if (stage == 3) {
						info = session.bean.getUcloud_mv_cover_File();
					} else if (stage == 4) {
						info = session.bean.getUcloud_mv_chorus_lyric_File();
					}

					info.setBlkSize(blkSize);
					info.setUploadId(uploadId);
					saveState();

					currentFile = new File(info.getFilePath());
					// Starts at the stored part number: 0 for a new upload, later parts when
					// resuming.
					uploadPart(info.getPartNum(), info.getFilePath(), info.getHost(), uploadId, blkSize,
							info.getPart(), info.getKey());
				} catch (JSONException e) {
					e.printStackTrace();
					notifyFailure(0, "JSONException");
				}
			}

			break;
		case 3: // uploadPart
			if (state == 200) {
				try {
					JSONObject resp = new JSONObject(response);
					// The part number echoed by the server; after the increment it is the next
					// part to send and the count of parts done.
					int blkIndex = resp.optInt("PartNumber");
					partInfo += (blkIndex + ":"
							+ new DecimalFormat("0.000").format((System.currentTimeMillis() - partStartTime) / 1000f)
							+ ";");
					blkIndex++;

					UCloudTokenBean.UploadFileInfo info = null;
					int stage = session.getStage();
					if (stage == 1) {
						info = session.bean.getUcloud_mv_File();
					} else if (stage == 2) {
						info = session.bean.getUcloud_mv_audio_File();
					} else if (stage == 3) {
						info = session.bean.getUcloud_mv_cover_File();
					} else if (stage == 4) {
						info = session.bean.getUcloud_mv_chorus_lyric_File();
					}

					info.setPartNum(blkIndex);

					// extra is the response header array for "ETag"; its surrounding quotes are
					// stripped.
					String etag = ((Header[]) extra)[0].getValue().replaceAll("\"", "");

					// collect the ETags of all parts, comma separated
					if (TextUtils.isEmpty(info.geteTag())) {
						info.seteTag(etag);
					} else {
						info.seteTag(info.geteTag() + "," + etag);
					}

					// Converts the last posted fraction to a whole percent, for example 0.4567
					// becomes 45.
					song.uploadProgress = (int) (lastProgress * 100);
					MySongStore.getInstance(HSingApplication.getInstance()).updateSong(song);

					if (blkIndex * info.getBlkSize() >= currentFile.length()) {
						finishUpload(info.getFin(), info.getHost(), info.getUploadId(), info.getKey(), info.geteTag());
					} else {
						// Called only to refresh the session's stored percent before saveState().
						getUploadedBytes(0);
						uploadPart(info.getPartNum(), info.getFilePath(), info.getHost(), info.getUploadId(),
								info.getBlkSize(), info.getPart(), info.getKey());
					}
					// Runs after the next request has been issued, so the new partNum and ETag
					// list are saved.
					saveState();
				} catch (JSONException e) {
					e.printStackTrace();
					notifyFailure(0, "JSONException");
				}
			}

			break;
		case 4: // finishUpload
			if (state == 200) {
				int blkFile = session.getStage();
				// Zero-based index of the file just finished, used for the analytics report.
				int blkIndex = blkFile - 1;
				String etag = ((Header[]) extra)[0].getValue().replaceAll("\"", "");
				long size = 0;

				try {
					JSONObject resp = new JSONObject(response);
					// If FileSize is missing, size stays 0 and is stored as the file's size, so
					// later progress sums count that file as empty.
					size = resp.getLong("FileSize");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (blkFile == 1) {
					UCloudTokenBean.UploadFileInfo curr = session.currFileInfo();
					curr.setFinETag(etag);
					curr.setFileSize(size);

					UCloudTokenBean.UploadFileInfo info = null;
					// For app name "wekara" the audio file is skipped: stage goes from 1 to 3 and
					// the cover starts next.
					if (ApiConfig.appName.equals("wekara")) {
						info = session.bean.getUcloud_mv_cover_File();
						blkFile++;
					} else {
						info = session.bean.getUcloud_mv_audio_File();
					}

					session.setStage(blkFile + 1);
					getUploadedBytes(0);
					saveState();
					initUpload(info.getInit(), info.getHost(), info.getKey());

				} else if (blkFile == 2) {
					UCloudTokenBean.UploadFileInfo curr = session.currFileInfo();
					curr.setFinETag(etag);
					curr.setFileSize(size);

					UCloudTokenBean.UploadFileInfo info = null;
					session.setStage(blkFile + 1);
					getUploadedBytes(0);
					saveState();
					info = session.bean.getUcloud_mv_cover_File();
					initUpload(info.getInit(), info.getHost(), info.getKey());
				} else if (blkFile == 3) {
					// Only mode 2 has a fourth file. Other modes register right after the cover
					// and leave the stage at 4, which resume() treats as all files done.
					if (song.mode == 2) {
						UCloudTokenBean.UploadFileInfo curr = session.currFileInfo();
						curr.setFinETag(etag);
						curr.setFileSize(size);
						UCloudTokenBean.UploadFileInfo info = null;
						session.setStage(blkFile + 1);
						getUploadedBytes(0);
						saveState();
						info = session.bean.getUcloud_mv_chorus_lyric_File();
						initUpload(info.getInit(), info.getHost(), info.getKey());
					} else {
						UCloudTokenBean.UploadFileInfo curr = session.currFileInfo();
						curr.setFinETag(etag);
						curr.setFileSize(size);


						session.setStage(blkFile + 1);
						saveState();
						completeUpload();
					}
				} else if (blkFile == 4) {
					UCloudTokenBean.UploadFileInfo curr = session.currFileInfo();
					curr.setFinETag(etag);
					curr.setFileSize(size);
					session.setStage(blkFile + 1);
					saveState();
					completeUpload();
				}

				// Each finish reply, successful or not, is reported under "mv_upload" with the
				// file index, size and timings.
				params.put("fileIndex", String.valueOf(blkIndex));
				params.put("fileSize", String.valueOf(size));
				params.put("retCode", "0");
				params.put("retMsg", "ok");

			} else {
				// On failure the stage is not advanced, so the report names the file still in
				// progress.
				params.put("fileIndex", String.valueOf(session.getStage() - 1));
				params.put("fileSize", String.valueOf(session.currFileInfo().getFileSize()));
				params.put("retCode", String.valueOf(state));
				params.put("retMsg", response);
			}

			params.put("seqId", String.valueOf(seqId));
			params.put("fileTime",
					new DecimalFormat("0.000").format((System.currentTimeMillis() - startTime) / 1000.f));
			params.put("filePartInfo", partInfo);
			params.put("uid", String.valueOf(HSingApplication.getInstance().getUid()));

			Analytics.reportRoomStat("mv_upload", null, params);

			break;
		case 5: // completeUpload
			if (state == 200) {
				int retCode = 0;
				String retMsg = null;
				JSONObject response_total;
				try {
					response_total = new JSONObject(response);
					retCode = ResponseParser.getResponseCode(response_total);
					// A non-zero code marks the song as not uploaded and posts the error. Only
					// code 10011 also drops the saved session; for other codes the session is kept
					// for a retry.
					if (retCode != 0)
						retMsg = ResponseParser.getResponseError(response_total);

				} catch (JSONException e) {
					e.printStackTrace();
					uploadItem.parseError = true;
					EventBus.getInstance().post(uploadItem);
					return;
				}

				if (retCode != 0) {
					HSingApplication.lastActiveTime = 0;
					song.isUpLoad = 0;
					MySongStore.getInstance(HSingApplication.getInstance()).updateSong(song);
					uploadItem.payload = retCode;
					uploadItem.errorMessage = retMsg;
					Analytics.reportTypedEvent("upload_works_fail", ResourceManager.getInstance().getString(
							R.string.upload_fail)
							+ retCode);
					EventBus.getInstance().post(uploadItem);

					if (retCode == 10011) {
						removeCoverCache();
					}
					return;
				}

				try {
					HSingApplication.lastActiveTime = 0;
					// The server id becomes song.UploadId and names the cached media copy.
					JSONObject data = response_total.getJSONObject("response_data");
					int videoId = data.getInt("id");
					song.UploadId = videoId;

					File myFileMv = new File(ApiConfig.tempDir, song.timeSpan + ".mv");
					File myFileHsing = new File(ApiConfig.tempDir, song.timeSpan + ".hsing");

					// Keeps one copy in cacheDir named by the video id, preferring .mv over
					// .hsing, then deletes the temp media; the cover temp file is left in place.
					String param = (myFileMv.exists()) ? ".mv" : ".hsing";
					File upLoadSuffix = new File(ApiConfig.cacheDir, videoId + param);

					if (myFileMv.exists()) {
						FileUtils.copyFile(myFileMv.getPath(), upLoadSuffix.getPath());
						myFileMv.delete();
						myFileHsing.delete();
					} else if (myFileHsing.exists()) {
						FileUtils.copyFile(myFileHsing.getPath(), upLoadSuffix.getPath());
						myFileHsing.delete();
					}

					song.isUpLoad = 1;
					MySongStore.getInstance(HSingApplication.getInstance()).updateSong(song);

					// A negative stored count is treated as zero, so the count becomes 1.
					int musicAmount = AppPreferences.getInstance().getMusicAmount();
					if (musicAmount < 0)
						AppPreferences.getInstance().setMusicAmount(1);
					else
						AppPreferences.getInstance().setMusicAmount(musicAmount + 1);

					SongFriendsCircleItem item = SongFriendsCircleItem.parseSongFriendsItemFromJson(data);

					SongFriendsCircleStore.getInstance(HSingApplication.getInstance()).saveWork(item);

					uploadItem.extra = item.mSong.getSongUrl();
					uploadItem.data = item;

				} catch (JSONException e) {
					e.printStackTrace();
				}
				uploadItem.success = true;
				EventBus.getInstance().post(uploadItem);
				removeCoverCache();
			}
			break;
		}

		// Any non-200 reply for any request ends the chain with a network-failure event. A 400
		// also drops the saved session so the next attempt starts over.
		if (state != 200) {
			notifyFailure(state, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
			if (state == 400) {
				removeCoverCache();
			}
		}
	}

	/**
	 * Marks the song as not uploaded and posts a netInvalid event with the code. A null msg leaves
	 * the event's previous extra unchanged. The saved session is kept, so a later upload() can
	 * resume.
	 */
	private void notifyFailure(int code, String msg) {
		HSingApplication.lastActiveTime = 0;
		song.isUpLoad = 0;
		MySongStore.getInstance(HSingApplication.getInstance()).updateSong(song);
		uploadItem.netInvalid = true;
		uploadItem.payload = code;
		if (msg != null) {
			uploadItem.extra = msg;
		}
		EventBus.getInstance().post(uploadItem);
	}

	/**
	 * Reply code 1. type is song.mode, plus 3 when song.type is 1; for example, mode 2 with type 1
	 * sends 5.
	 */
	private void initTokens(String desc, String device) {
		AppLogger.info(TAG, "initTokens");
		HashMap<String, Object> params = new HashMap<>();
		params.put("uid", String.valueOf(HSingApplication.getInstance().getUid()));
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("action", "GetUploadMvToken");
		params.put("area", UserInfoManager.getInstance().getCurrentUser().zone);
		params.put("desc", desc);
		params.put("device", device);
		params.put("musicId", song.getSongID());
		params.put("name", song.SongName);
		params.put("isSyncFamily", syncFamily);
		params.put("start_millisecond", song.mvOffset);
		params.put("chorus_id", song.chorusId);
		int temp = song.mode;
		if (song.type == 1) {
			temp = temp + 3;
		}
		params.put("type", temp);
		params.put("privacy", song.privacy);

		ApiClient.request(ApiConfig.indexUrl, "GetUploadMvToken", ApiClient.HttpMethod.POST, params, this,
				1, null);
	}

	/**
	 * Starts a multipart upload with the init authorization from the token bean; the reply, code
	 * 2, carries UploadId and BlkSize. Its future is not stored in pendingFuture.
	 */
	private void initUpload(String init, String host, String key) {
		AppLogger.info(TAG, "uInitUpload");

		String url = "http://" + host + "/" + key + "?uploads";
		HashMap<String, Object> params = new HashMap<>();
		params.put("tag_empty_body", true);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", init);
		headers.put("Content-Type", "application/x-www-form-urlencoded");

		ApiClient.requestAsync(url, "init_upload", ApiClient.HttpMethod.POST, params, this, 2, null,
				headers, 0, false);
	}

	/**
	 * Sends one block read at offset blkIndex * blkSize. A short last block sends only the bytes
	 * read: with a 10 MiB file and 4 MiB blocks, part 2 reads from 8 MiB and sends 2 MiB.
	 */
	private void uploadPart(int blkIndex, String filePath, String host, String uploadId, int blkSize, String blkAuth,
			String blkKey) {

		AppLogger.info(TAG, "uUploadPart " + blkIndex);

		// Part 0 restarts the per-file timing and part log. After a resume mid-file, reset() left
		// startTime at 0, so it is set at the first part sent.
		if (blkIndex == 0) {
			partInfo = "";
			startTime = System.currentTimeMillis();
		}

		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}

		partStartTime = System.currentTimeMillis();

		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", blkAuth);
		headers.put("Content-Type", "application/octet-stream");
		String url = "http://" + host + "/" + blkKey + "?uploadId=" + uploadId + "&partNumber=" + blkIndex;

		ByteArrayOutputStream bos = null;
		byte[] data = null;
		RandomAccessFile raf = null;
		try {
			data = new byte[blkSize];
			raf = new RandomAccessFile(filePath, "r");
			raf.seek(blkIndex * blkSize);
			bos = new ByteArrayOutputStream();

			long length = raf.read(data);

			// read() returns -1 when the offset is at or past the end of the file, and then an
			// empty body is sent.
			if (length != -1) {
				bos.write(data, 0, (int) length);
			}

			// Routed through the forwarder so upload progress events are delivered, and asks for
			// the ETag header that case 3 reads.
			pendingFuture = ApiClient.submitTask(url, ApiClient.HttpMethod.PUT, null, bos.toByteArray(), callback,
					3, "ETag", headers);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			notifyFailure(0, "FileNotFoundException");
		} catch (IOException e) {
			e.printStackTrace();
			notifyFailure(0, "IOException");
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The body is the comma-separated ETag list in part order; the reply, code 4, advances the
	 * stage.
	 */
	private void finishUpload(String fin, String host, String uploadId, String key, String rs) {
		AppLogger.info(TAG, "uFinishUpload");

		HashMap<String, String> headers = new HashMap<>();
		headers.put("Authorization", fin);
		headers.put("Content-Type", "text/plain");

		pendingFuture = ApiClient.submitTask("http://" + host + "/" + key + "?uploadId=" + uploadId,
				ApiClient.HttpMethod.POST, rs, null, this, 4, "ETag", headers);
	}

	/**
	 * Registers the uploaded files with the app server using the token's seqId; reply code 5.
	 */
	private void completeUpload() {
		AppLogger.info(TAG, "uploadFinish");

		HashMap<String, Object> params = new HashMap<>();
		params.put("uid", String.valueOf(HSingApplication.getInstance().getUid()));
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("action", "CompleteUploadMv");
		params.put("seqId", session.bean.getSeqId());
		params.put("desc", song.desc);

		ApiClient.request(ApiConfig.indexUrl, "CompleteUploadMv", ApiClient.HttpMethod.POST, params, this,
				5, null);
	}

	/**
	 * Finished files count by their reported FileSize, and the current file by partNum * blkSize.
	 * Stages 3–5 count cover parts, and chorus-lyric bytes are never counted. Example: a
	 * 6,000,000-byte video and 2 audio parts of 1,000,000 bytes give 8,000,000; with a 10,000,000
	 * total the stored percent is 80.
	 */
	private long getUploadedBytes(long currFileSent) {
		long uploaded = 0;

		int state = session.getStage();

		if (state == 1) {
			UCloudTokenBean.UploadFileInfo info = session.bean.getUcloud_mv_File();
			uploaded = info.getPartNum() * info.getBlkSize();
		} else if (state == 2) {
			uploaded = session.bean.getUcloud_mv_File().getFileSize();

			UCloudTokenBean.UploadFileInfo info = session.bean.getUcloud_mv_audio_File();
			uploaded += info.getPartNum() * info.getBlkSize();
		} else if (state == 3 || state == 4 || state == 5) {
			uploaded = session.bean.getUcloud_mv_File().getFileSize();
			uploaded += session.bean.getUcloud_mv_audio_File().getFileSize();

			UCloudTokenBean.UploadFileInfo info = session.bean.getUcloud_mv_cover_File();
			uploaded += info.getPartNum() * info.getBlkSize();
		}

		// the stored percent only counts finished parts and files
		session.setPercent((int) (uploaded * 100 / totalSize));
		uploaded += currFileSent;
		return uploaded;
	}

	/**
	 * Volatile so the double-checked locking in getInstance() publishes a fully constructed
	 * instance.
	 */
	private static volatile UploadManager instance;

}
