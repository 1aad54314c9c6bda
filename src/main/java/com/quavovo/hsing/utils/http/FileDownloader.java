/*
 * Downloads a URL into a ".temp" file beside the target with a ranged HTTP request, so a partial
 * temp file can be resumed, then moves it onto the target or hands it to the disk cache.
 * download() keeps one AsyncTask per task id in a static map that every instance shares, and it
 * reuses the mapped task when the same id comes with the same url. Each task reports progress and
 * its end to its own listener and to every listener in a static list. A failed attempt that throws
 * is retried as a new task posted through the Handler with a delay from RETRY_DELAYS, and
 * handleMessage runs it.
 */
package com.quavovo.hsing.utils.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.StorageUtils;
import com.quavovo.hsing.utils.WorksDiskCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Acts as its own Handler callback, so delayed retry messages start the task they carry.
 */
public class FileDownloader implements Handler.Callback {

	/**
	 * onFinished status uses the TaskResult codes 0, 1 and 3; status 2 never reaches listeners
	 * because it starts a retry instead. onProgress totalLen includes any resumed offset.
	 */
	public interface DownloadListener {
		void onFinished(long taskId, int status, long fileSize,String path);
		void onProgress(long taskId, long currentOffset, long totalLen,String path);
	}

	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs this object, so retry
	 * messages and the scheduled speed report run on that thread.
	 */
	private Handler handler = new Handler(this);

	/**
	 * Created lazily by download() and set to null by cancelAll(), which is why most readers check
	 * for null first.
	 */
	private static ConcurrentHashMap<Long, DownloadTask> tasks;
    /**
     * Every listener here gets the callbacks of every task. It is created lazily by addListener,
     * which skips duplicates.
     */
    private static ArrayList<DownloadListener> listeners;

	/**
	 * Delays in milliseconds, indexed by the retry count of the attempt that failed: 0, 1 or 2.
	 */
	private static int[] RETRY_DELAYS = {
		15000, 30000, 60000
	};

	@Override
	public boolean handleMessage(Message msg) {
		DownloadTask task = (DownloadTask) msg.obj;
		// A message that carries a Runnable, such as the speed reporter, is run by Handler itself
		// and does not come here. AsyncTask runs only once, so a finished task is dropped.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.executeOnExecutor(ThreadPoolManager.getInstance().getDownloadExecutor());
		}
		return true;
	}

	private static void putTask(long taskId, DownloadTask task) {
		tasks.put(taskId, task);
	}

	/**
	 * When the same id comes with the same url, the mapped task keeps running or is executed
	 * again, taking the new listener and a reset retry count. Otherwise a new task replaces
	 * whatever is mapped under the id.
	 */
	protected void download(String url, long taskId, File targetFile, DownloadListener listener,
							 boolean restart, boolean cacheFile, String type, boolean reportSpeed) {
		if (tasks == null) {
			tasks = new ConcurrentHashMap<Long, DownloadTask>();
		}

		if (tasks.containsKey(taskId) && url.equals(tasks.get(taskId).url)) {

			DownloadTask task = tasks.get(taskId);
			task.listener = listener;
			task.retryCount = 0;
			
			if (task.handlerRef != null) {
				// Removes queued messages whose obj is this task, which drops a pending delayed
				// retry for it.
				task.handlerRef.get().removeCallbacksAndMessages(task);
			}
			if (task.getStatus() != AsyncTask.Status.RUNNING) {
				task.executeOnExecutor(ThreadPoolManager.getInstance().getDownloadExecutor());
			}
		} else {
			// With restart false an existing target counts as done: the listener gets status 0 and
			// the file's length, and no request is made.
			if (targetFile.exists() && restart == false) {
				listener.onFinished(taskId, 0, targetFile.length(),targetFile.getPath());
				return;
			}

			// The id is already mapped but to a different url, so that task is cancelled before
			// the new one overwrites its entry.
			DownloadTask oldTask = tasks.get(taskId);
			if (oldTask != null) {
				oldTask.cancel(true);
			}

			DownloadTask task = new DownloadTask(handler);
			putTask(taskId, task);

			// start task
			task.url = url;
			task.taskId = taskId;
			task.targetFile = targetFile;
			task.listener = listener;
			task.restart = restart;
			task.externalStorage = cacheFile;
			task.startTime = System.currentTimeMillis();
			task.category = type;
			task.notifyProgress = reportSpeed;

			task.executeOnExecutor(ThreadPoolManager.getInstance().getDownloadExecutor());
		}
	}

	/**
	 * Clears the listener from every task that holds it as its own and from the global list. The
	 * downloads themselves keep running.
	 */
	protected void removeListener(DownloadListener listener){
		if (tasks != null) {
			for (DownloadTask task : tasks.values()) {
				if (task.listener == listener) {
					task.listener = null;
				}
			}
		}

		if(listeners != null){
			listeners.remove(listener);
		}
	}

	protected static void cancelTask(long taskId) {
		if (tasks != null) {
			// Removing the task first means the progress lookups in performDownload no longer find
			// it. When speed reporting is on, the reporter is then run once at once, on the
			// calling thread, with finished false.
			DownloadTask task = tasks.remove(taskId);
			if (task != null) {
				task.cancel(true);
				if(task.notifyProgress && task.progressTask != null){
					task.progressTask.reportSpeed = true;
					task.progressTask.finished = false;
					task.progressTask.run();
				}
			}
		}
	}

	/**
	 * Cancels every task and drops the map, so the next download() starts with a new one. The
	 * global listeners are kept.
	 */
	public void cancelAll(){
		if (tasks != null) {
			Collection<DownloadTask> coll = tasks.values();
			Iterator<DownloadTask> iter = coll.iterator();
			while (iter.hasNext()) {
				DownloadTask task = iter.next();
				task.cancel(true);
			}

			tasks.clear();
			tasks = null;
		}
	}

	protected void addListener(DownloadListener listener){
		if(listeners == null){
			listeners = new ArrayList<DownloadListener>();
		}

		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}

	/**
	 * One download attempt. AsyncTask can execute only once, so each retry is a new copy made by
	 * copyForRetry.
	 */
	private static class DownloadTask extends AsyncTask<Object, Long, DownloadTask.TaskResult> {

        /**
         * httpCode stays 0 when the attempt fails before a response arrives. costTime is filled in
         * by onPostExecute.
         */
        public class TaskResult {
            // 0 success, 1 failed or cancelled, 2 retry, 3 not enough disk space
            private int status;
            private int httpCode;
            private String errorMessage;
            private long costTime;
            private long startTime;
        }

        private String url;
		private long taskId;
		private File targetFile;
		private DownloadListener listener;
		private WeakReference<Handler> handlerRef = null;
		private boolean restart = true;
		/**
		 * Receives the cacheFile flag. When true, the finished temp file goes to WorksDiskCache
		 * instead of being moved to targetFile.
		 */
		private boolean externalStorage;
		private int retryCount;
		/**
		 * Carried over to retry copies. The analytics use TaskResult.startTime, which each attempt
		 * sets afresh.
		 */
		private long startTime;
		private String category;
        /**
         * Set on the worker thread only when notifyProgress is true. cancelTask reads it from
         * another thread.
         */
        private SpeedReporter progressTask;
        private boolean notifyProgress;

		public DownloadTask(Handler handler) {
			this.handlerRef = new WeakReference<Handler>(handler);
		}

		/**
		 * Takes the handler from this task's weak reference, does not copy progressTask, and
		 * raises retryCount by one. From a retryCount of 3 on, performDownload stops returning
		 * status 2, which caps the retries at three.
		 */
		private DownloadTask copyForRetry(DownloadTask task) {
			DownloadTask copyTask = new DownloadTask(this.handlerRef.get());
			copyTask.url = task.url;
			copyTask.taskId = task.taskId;
			copyTask.targetFile = task.targetFile;
			copyTask.listener = task.listener;
			copyTask.restart = task.restart;
			copyTask.externalStorage = task.externalStorage;
			copyTask.retryCount = task.retryCount + 1;
			copyTask.startTime = task.startTime;
			copyTask.category = task.category;
			copyTask.notifyProgress = task.notifyProgress;
			return copyTask;
		}

		@Override
		protected DownloadTask.TaskResult doInBackground(Object... params) {
			return performDownload(url, taskId, targetFile, restart, externalStorage, handlerRef.get(), notifyProgress);
		}

		public void reportProgress(Long... values) {
			publishProgress(values);
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			super.onPostExecute(result);
			
			Handler handler = handlerRef.get();
			if (result.status == 2) {
				if (handler != null) {
					// retry
					DownloadTask retryTask = copyForRetry(this);
					// With restart false the retry resumes from whatever bytes the temp file
					// already holds.
					retryTask.restart = false;
					// retry task
					if (retryTask != null) {
						putTask(taskId, retryTask);
						// send to message handler
						Message msg = Message.obtain();
						msg.obj = retryTask;
						handler.sendMessageDelayed(msg, RETRY_DELAYS[retryCount++]);
					}
				}
				AppLogger.info("DownloadExecutor", "RETRY " + retryCount);
			} else {
				// Every status other than 2 removes the id, then reports the target's current
				// length to the listeners. File.length() gives 0 when the target does not exist,
				// for example after a cache handoff or a failure.
				result.costTime = System.currentTimeMillis() - result.startTime;
				// success or error
				tasks.remove(taskId);
				// listener
				if (listener != null) {
					listener.onFinished(taskId, result.status, targetFile.length(), targetFile.getPath());
				}
                if (listeners != null) {
                    for(DownloadListener listener: listeners){
                        listener.onFinished(taskId, result.status, targetFile.length(), targetFile.getPath());
                    }
                }

				// The start time goes to the analytics in seconds.
				Analytics.writeHttpLog(category, 0, result.httpCode, result.errorMessage, result.costTime, result.startTime/1000);
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// listener
			if (listener != null) {
				listener.onProgress(taskId, values[0], values[1],targetFile.getPath());
			}
            if (listeners != null) {
                for(DownloadListener listener: listeners){
                    listener.onProgress(taskId, values[0], values[1],targetFile.getPath());
                }
            }

		}

		/**
		 * Left empty. AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled
		 * task tells no listener.
		 */
		@Override
		protected void onCancelled(DownloadTask.TaskResult result) {
		}

		/**
		 * Every return sets a status. A 416 in reply to a resumed request starts over once from
		 * byte 0 through a recursive call with restart true, which cannot recurse again.
		 */
		protected TaskResult performDownload(String url, long taskId, final File targetFile, boolean restart,
											 boolean cacheFile, Handler handler, boolean reportSpeed) {

			TaskResult downloadTask = new TaskResult();
			downloadTask.startTime = System.currentTimeMillis();

			InputStream inputStream = null;
			RandomAccessFile fileAccessor = null;
			URLConnection httpConnection = null;
			try {
				// The temp file's length is the resume point. For example, a 3000-byte temp file
				// leads to the header "bytes=3000-", and restart true sets the offset to 0.
				File tempFile = new File(targetFile.getParent(), targetFile.getName()+ ".temp");
				// temp
				long skipSize = tempFile.length();
				if (restart == true) {
					skipSize = 0;
				}

				fileAccessor = new RandomAccessFile(tempFile, "rw");
				// set from skip byte
				fileAccessor.setLength(skipSize);
				fileAccessor.seek(skipSize);

				// task cancelled
				if (isCancelled()) {
					AppLogger.info("DownloadExecutor", "Task is cancelled --- taskid " + taskId);
					downloadTask.status = 1;
					return downloadTask;
				}
				AppLogger.debug("DownloadExecutor", "execute download. url: " + url + " ,skip " + skipSize);
				// open connection
				URLConnection connection = openConnection(url);				
				httpConnection = connection;
				connection.setRequestProperty("Range", "bytes=" + skipSize + "-");// header
				connection.connect();
				// task cancelled
				if (isCancelled()) {
					AppLogger.info("DownloadExecutor", "Task is cancelled --- taskid " + taskId);
					downloadTask.status = 1;
					return downloadTask;
				}
				
				// response code and length
				int resCode = 200;
				// A connection of neither type keeps the default code 200.
				if (connection instanceof HttpURLConnection) {
					resCode = ((HttpURLConnection) connection).getResponseCode();
				}else if (connection instanceof HttpsURLConnection) {
					resCode = ((HttpsURLConnection) connection).getResponseCode();
				}
				
				downloadTask.httpCode = resCode;
				// response code
				if (resCode == 200 || resCode == 206) {
					// A 200 reply to a ranged request carries the full body, so a resumed offset
					// has to be thrown away.
					if (resCode == 200 && skipSize > 0) {
						// The server sent the whole body, so writing starts again from byte 0.
						skipSize = 0;
						fileAccessor.setLength(0);
						fileAccessor.seek(0);
					}
					// length
					long contentLength = parseContentLength(connection) + skipSize;
					AppLogger.debug("DownloadExecutor", "url: " + url+ ",contentLength: " + contentLength);

					// The free-space check applies only to these three categories. When it fails,
					// an event is posted and the attempt ends with status 3.
					if("accompany".equals(category) || "avatar_res".equals(category)||
					"avatar_patch".equals(category)){
						if(!StorageUtils.hasEnoughSpace(contentLength)){
							EventBus.getInstance().post(new EventBus.EventMessage(-110));
							downloadTask.status = 3;
							return downloadTask;
						}
					}

					inputStream = connection.getInputStream();// get file

					byte[] buffer = new byte[4096];// 4k
					int count = inputStream.read(buffer);
					long totalSize = skipSize;
					// The reporter is always fed dataSize, but it is scheduled only when
					// reportSpeed is true, and it first runs 10000 ms later on the handler's
					// thread.
					SpeedReporter reporter = new SpeedReporter(handler);
					reporter.type = category;
					reporter.url = url;
					reporter.songId = taskId;
					reporter.startTime = System.currentTimeMillis();
					reporter.totalSize = contentLength;

					if(reportSpeed){
						progressTask = reporter;
						Message msg = Message.obtain(handler, progressTask);
						handler.sendMessageDelayed(msg, 10000);
					}

					// Each 4096-byte read checks for cancellation first, then publishes progress
					// through whichever task is mapped under the id.
					while (count != -1) {
						if (isCancelled()) {
							AppLogger.info("DownloadExecutor", "Task is cancelled --- taskid " + taskId);
							downloadTask.status = 1;
							return downloadTask;
						}
						totalSize += count;
						reporter.dataSize = totalSize - skipSize;
						fileAccessor.write(buffer, 0, count);
						
						if (tasks != null) {
							DownloadTask task = tasks.get(taskId);
							if (task != null) {
								task.reportProgress(totalSize, contentLength);
							}
						}

						count = inputStream.read(buffer);
					}

                    // Once the stream is drained, the reporter runs once more, on the worker
                    // thread, with finished true.
                    if(reportSpeed && progressTask != null) {
                        progressTask.reportSpeed = true;
                        progressTask.finished = true;
                        progressTask.run();
                    }
					// A cancel at this point leaves the temp file in place for a later resume.
					if (isCancelled()) {
						AppLogger.info("DownloadExecutor", "Task is cancelled --- taskid " + taskId);
						downloadTask.status = 1;
						return downloadTask;
					}

					if(cacheFile){
						WorksDiskCache.getInstance().addFileToCache(tempFile);
					}else{
						FileUtils.moveFile(tempFile.getPath(), targetFile.getPath());
					}

					downloadTask.status = 0;
					return downloadTask;
				} else {
					AppLogger.warn("DownloadExecutor", "execute download response code: " + resCode);
					// 416 means the requested range is past the end of the file on the server, so
					// a resumed attempt starts over from byte 0.
					if (restart == false && resCode == 416) {
						return performDownload(url, taskId, targetFile, true, cacheFile, handler, reportSpeed);
					}
					downloadTask.status = 1;
					return downloadTask;
				}
			} catch (Exception e) {
				AppLogger.error("DownloadExecutor", "execute download error " + e.toString());
				downloadTask.errorMessage = e.getMessage();
				if (isCancelled()) {
					AppLogger.info("DownloadExecutor", "Task is cancelled --- taskid " + taskId);
					downloadTask.status = 1;
				} else if (retryCount < 3) {
					downloadTask.status = 2;
				}else{
                    if(reportSpeed){
                        Analytics.countSwitchBackup(true);
                    }
                    downloadTask.status = 1;
                }
                
			} finally {
				// Runs after every return in the try block, so each exit closes the stream and the
				// file and disconnects.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileAccessor != null) {
					try {
						fileAccessor.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpConnection instanceof HttpURLConnection) {
					((HttpURLConnection) httpConnection).disconnect();
				}
			}

			// Reached only after the catch block, with the status it set.
			return downloadTask;
		}

		private URLConnection openConnection(String urlStr) throws IOException {
			// The cast makes a URL whose scheme is neither http nor https throw, and
			// performDownload treats that like any other failure.
			HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
			connection.setDoInput(true);
			connection.setUseCaches(false); // disable cache
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(40000);
			connection.setRequestProperty("user-agent", HttpUtils.getUserAgent()); // set user agent
			return connection;
		}

		/**
		 * Long.parseLong(null) throws NumberFormatException, so a missing header gives 0 just as
		 * an unparsable one does.
		 */
		private long parseContentLength(URLConnection urlConnection) {
			long contentLength = 0;
			String lengthStr = "";// for log
			try {
				lengthStr = urlConnection.getHeaderField("content-length");
				contentLength = Long.parseLong(lengthStr);
			} catch (NumberFormatException e) {
				AppLogger.error("DownloadExecutor", "parse response content-length error, length : " + (lengthStr == null ? "null" : lengthStr));
			}
			return contentLength;
		}
	}

}
