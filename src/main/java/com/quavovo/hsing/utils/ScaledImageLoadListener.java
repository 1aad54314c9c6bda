/*
 * An image loader callback that resizes one ImageView to match the loaded bitmap and then shows
 * that bitmap; only the completion callback does any work.
 */
package com.quavovo.hsing.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ScaledImageLoadListener implements ImageLoadingListener{

	private ImageView imageView;
	public ScaledImageLoadListener(ImageView view){
		imageView = view;
	}
	
	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}

	// Sizes the view to a third of the bitmap's dimensions, converted from dp
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
		// A null bitmap leaves the view's size and content unchanged.
		if(bitmap == null){
			return;
		}
		// A 300x150 bitmap gives 100x50 before dipToPx; integer division drops remainders, so 301
		// also gives 100.
		int w = ScreenUtils.dipToPx(bitmap.getWidth()/3);
		int h = ScreenUtils.dipToPx(bitmap.getHeight()/3);
		// The view resized is the one from the constructor, not the view argument passed to this
		// callback.
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.width = w;
		layoutParams.height = h;
		imageView.setLayoutParams(layoutParams);
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {

	}

}
