/*
 * Displays a list of banners in an AdapterView, one row per Banner in the list passed in. Each row
 * is inflated once and keeps its child views in a holder stored as the view's tag, so recycled
 * rows skip the lookups. The banner image is loaded asynchronously through Universal Image Loader
 * using one set of options built in the constructor. The status label's text and background are
 * chosen from the banner's end flag.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class BannerAdapter extends BaseAdapter {

	/**
	 * Holds the row's child views, found once when the row is inflated and read back from the view
	 * tag when it is recycled.
	 */
	class BannerViewHolder {
		ImageView imageView;
		TextView statusView, titleView;
	}

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Banner> banners;

	/**
	 * Built once in the constructor and reused by every displayImage call.
	 */
	private DisplayImageOptions imageOptions;

	public BannerAdapter(Context context, ArrayList<Banner> banners) {
		this.context = context;
		// Inflation uses the application instance; the passed context is used only to measure the
		// screen width.
		this.inflater = LayoutInflater.from(HSingApplication.getInstance());
		this.banners = banners;
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// With null placeholders, nothing is shown while loading, for an empty URI, or when
		// loading fails.
		builder.showImageOnLoading(null);
		builder.showImageForEmptyUri(null);
		builder.showImageOnFail(null);
		// Images are cached on disk only, so a row that scrolls back into view reloads its bitmap
		// from disk instead of from memory.
		builder.cacheInMemory(false);
		builder.cacheOnDisk(true);
		builder.imageScaleType(ImageScaleType.EXACTLY);
		// RGB_565 stores 2 bytes per pixel and no alpha channel.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.displayer(new FadeInBitmapDisplayer(300));
		imageOptions = builder.build();
	}

	@Override
	public int getCount() {
		// Reads the caller's list directly; it is not copied, so later changes to it show after
		// the adapter is notified.
		return banners.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BannerViewHolder bannerViewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_activity, parent, false);
			bannerViewHolder = new BannerViewHolder();
			convertView.findViewById(R.id.list_item_activity_layout);
			bannerViewHolder.imageView = (ImageView) convertView.findViewById(R.id.list_item_activity_iv);
			bannerViewHolder.statusView = (TextView) convertView.findViewById(R.id.list_item_activity_status_tv);
			bannerViewHolder.titleView = (TextView) convertView.findViewById(R.id.list_item_activity_title);
			// The image is a third of the screen width tall, e.g. 1080 px wide gives 360 px. This
			// is set only at inflation because recycled rows keep their params.
			int width = ScreenUtils.getScreenWidth(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width / 3);
			bannerViewHolder.imageView.setLayoutParams(params);
			convertView.setTag(bannerViewHolder);
		} else {
			bannerViewHolder = (BannerViewHolder) convertView.getTag();
			// A recycled row has its image view's background cleared before the new image is
			// loaded into it.
			bannerViewHolder.imageView.setBackgroundDrawable(null);
		}
		Banner banner = getItem(position);
		ImageLoader.getInstance().displayImage(banner.mImage, bannerViewHolder.imageView, imageOptions);
		// status end=0时ongoing，end=1时为end
		int end = banner.mEnd;
		if ( end == 0) {
			bannerViewHolder.statusView.setText(ResourceManager.getInstance().getString(R.string.ongoing));
			bannerViewHolder.statusView.setBackgroundResource(R.drawable.shape_bg_red2);
		} else if (end == 1) {
			bannerViewHolder.statusView.setText(ResourceManager.getInstance().getString(R.string.end));
			bannerViewHolder.statusView.setBackgroundResource(R.drawable.shape_bg_gray2);
		}
		bannerViewHolder.titleView.setText(banner.mName);
		return convertView;
	}

	@Override
	public Banner getItem(int position) {
		return banners.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is just the position.
		return position;
	}
}
