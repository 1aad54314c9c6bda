/*
 * Displays one image from a URL in a zoomable PhotoView. newInstance stores the URL in the
 * arguments, and onCreate reads it back. onActivityCreated then loads it and forwards taps to the
 * host activity when that activity implements View.OnClickListener.
 */
package com.quavovo.hsing.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.quavovo.hsing.activity.AlbumDetailActivity;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends Fragment {

	private String imageUrl;
	private PhotoView photoView;
	private DisplayImageOptions displayOptions;

	
	/**
	 * The URL travels in the arguments bundle under "extra_image_data", so onCreate can read it
	 * again when the fragment is recreated.
	 */
	public static ImageDetailFragment newInstance(String imageUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle args = new Bundle();
		args.putString("extra_image_data", imageUrl);
		f.setArguments(args);

		return f;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.album_detail_fragment_progress_bar);
		photoView = (PhotoView) getView().findViewById(R.id.imageView);
		
		// The image is loaded only when the host is AlbumDetailActivity; under any other host the
		// view stays empty.
		if(AlbumDetailActivity.class.isInstance(getActivity())){
			// No placeholder is shown while loading, for an empty URI or on failure. Images are
			// cached on disk but not in memory, EXIF orientation is honoured, and RGB_565 uses 2
			// bytes per pixel rather than 4. The result fades in over 300 ms.
			DisplayImageOptions.Builder option_builder = new DisplayImageOptions.Builder();
			option_builder.showImageOnLoading(null);
			option_builder.showImageForEmptyUri(null);
			option_builder.showImageOnFail(null);
	        option_builder.cacheInMemory(false);
	        option_builder.cacheOnDisk(true);
	        option_builder.considerExifParams(true);
	        option_builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
	        option_builder.bitmapConfig(Bitmap.Config.RGB_565);
	        option_builder.displayer(new FadeInBitmapDisplayer(300));
	        displayOptions=option_builder.build();
			ImageLoader.getInstance().displayImage(imageUrl, photoView, displayOptions);
		}

		// The tap listener is set only when the host implements View.OnClickListener; the tapped
		// view is passed on and the tap coordinates are dropped.
		if(View.OnClickListener.class.isInstance(getActivity())){
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

				@Override
				public void onViewTap(View view, float x, float y) {
					((View.OnClickListener)getActivity()).onClick(view);
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments imageUrl stays null, and that null is what displayImage receives.
		imageUrl = getArguments() != null ? getArguments().getString("extra_image_data") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.image_detail_fragment, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(photoView != null){
			// Clears the drawable so the view no longer holds the loaded bitmap.
			photoView.setImageDrawable(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(photoView != null){
			// Restores FIT_CENTER each time the fragment resumes.
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
}
