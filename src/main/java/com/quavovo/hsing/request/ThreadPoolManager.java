/*
 * Holds one lazily created instance with four executors, for short, long, download and upload
 * work. A handler on the main looper retries rejected long tasks. Callers reach the pools through
 * the execute and submit methods, or through the getters for the short and download pools.
 */
package com.quavovo.hsing.request;

import android.os.Handler;
import android.os.Looper;

import com.quavovo.hsing.utils.Analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
	private static volatile ThreadPoolManager instance;
	
	private Handler mainHandler;
	private static int shortThreadCount = 0;
	private static int longThreadCount = 0;
	private static int transferThreadCount = 0;
	private ThreadPoolManager() {
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * The volatile field and the second check inside the lock let only one instance be created.
	 */
	public static ThreadPoolManager getInstance() {
		if (instance == null) {
			synchronized (ThreadPoolManager.class) {
				if (instance == null) {
					instance = new ThreadPoolManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Zero core threads and a SynchronousQueue hand each task to an idle thread or a new one, with
	 * no limit on count; idle threads end after 60 seconds.
	 */
	private final ExecutorService shortExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),  new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "short--" + shortThreadCount++);
				}
            });
	
	/**
	 * Four threads run before tasks queue; once 10 tasks wait, extra threads start up to 10, so
	 * the 21st concurrent task is rejected.
	 */
	private final ExecutorService longExecutor = new ThreadPoolExecutor(4, 10,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10),  new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "long--" + longThreadCount++);
				}
            }, new ThreadPoolExecutor.DiscardOldestPolicy() {
            	@Override
            	public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
            		Analytics.reportTypedEvent("thread_pool_full", "rejectedExecution");
            		if (!executor.isShutdown()) {
            			if (r != null) {
            				// retry the rejected task on the pool after a delay
            				mainHandler.postDelayed(new Runnable() {
            					@Override
            					public void run() {
            						executor.execute(r);
            					}
            				}, 2000);
            			}
            		}
            	}
			});
	
	private final ExecutorService downloadExecutor = new ThreadPoolExecutor(4, 10,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10),  new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "download--" + transferThreadCount++);
				}
            }, new ThreadPoolExecutor.DiscardOldestPolicy());
	
	/**
	 * With no queue and at most 10 threads, an eleventh concurrent upload makes submitUpload throw
	 * RejectedExecutionException.
	 */
	private final ExecutorService uploadExecutor = new ThreadPoolExecutor(0, 10,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),  new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "upload--" + transferThreadCount++);
				}
            }, new ThreadPoolExecutor.AbortPolicy());
	
	public ExecutorService getShortExecutor() {
		return shortExecutor;
	}
	
	public ExecutorService getDownloadExecutor() {
		return downloadExecutor;
	}
	
	public void executeShort(Runnable r) {
		shortExecutor.execute(r);
	}
	
	public Future<?> submitUpload(Runnable r) {
		return uploadExecutor.submit(r);
	}
	
	public void executeLong(Runnable r) {
		longExecutor.execute(r);
	}
}
