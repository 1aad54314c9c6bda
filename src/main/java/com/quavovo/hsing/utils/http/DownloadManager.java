package com.quavovo.hsing.utils.http;

import java.io.File;

public class DownloadManager extends FileDownloader {

	private static volatile DownloadManager instance;

	private DownloadManager() {
	}

	public static DownloadManager getInstance() {
		// The lock is taken only while no instance exists yet.
		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}

	/**
	 *
	 * @param fileId
	 *            , id of the download task
	 * @param fileName
	 *            , file name
	 * @param filePath
	 *            , file path
	 * @param skip
	 *            , true to restart the download from the beginning
	 */
	public void downloadFile(String url, long fileId, String fileName, String filePath, DownloadListener listener,
			boolean skip, boolean cacheFile, String type,boolean reportSpeed) {
		File file = new File(filePath, fileName);
		File parentFile = file.getParentFile();
		// Missing parent directories are created first so the temp file can be opened beside the
		// target.
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		// skip is passed on as restart, so true ignores any saved temp file and any existing
		// target file.
		download(url, fileId, file, listener, skip, cacheFile, type, reportSpeed);
	}

	public void cancelDownload(long fileId) {
		cancelTask(fileId);
	}

	public void registerListener(DownloadListener listener){
		addListener(listener);
	}

	public void unregisterListener(DownloadListener listener){
		removeListener(listener);
	}
}
