/*
 * Loads one image URL through Universal Image Loader and reports the bitmap as event 103, with the
 * caller's reqId in extra so the receiver can tell requests apart. The constructor fixes the
 * display options and a 256 by 256 target size. load starts the asynchronous request, and the
 * inner listener posts the message when loading completes or fails.
 */
package com.quavovo.hsing.request;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoadTask {
	private EventMessage request = new EventMessage(103);
	private String url;
	private DisplayImageOptions displayOptions;
	private ImageSize imageSize;
	public ImageLoadTask(int reqId, String url) {
		request.extra = reqId;
		this.url = url;
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(null);
        builder.showImageForEmptyUri((Drawable) null);
        builder.showImageOnFail(null);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = builder.build();
        // Together with the EXACTLY scale type, the bitmap is scaled down toward this size;
        // RGB_565 stores two bytes per pixel, so a full 256 by 256 image takes 131072 bytes.
        imageSize = new ImageSize(256, 256);
	}
	public void load() {
		ImageLoader.getInstance().loadImage(url, imageSize, displayOptions, new ImageLoadListener());
	}
	private class ImageLoadListener implements ImageLoadingListener {
		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// Failure marks the message as unsuccessful and posts it like a completion.
			request.success = false;
			EventBus.getInstance().post(request);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			request.success = true;
			request.data = loadedImage;
			EventBus.getInstance().post(request);
		}
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		
		/**
		 * A cancelled load posts nothing, so a receiver waiting on this reqId gets no event.
		 */
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	}
}
