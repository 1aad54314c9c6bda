/*
 * Feeds a ViewPager with one rounded, centre-cropped image page per banner, loading each banner's
 * mImage through Universal Image Loader. The constructor synchronously loads a single placeholder
 * bitmap and builds the display options once. Every page that instantiateItem creates then reuses
 * the same placeholder and caching rules, and destroyItem takes back what instantiateItem added to
 * the container.
 */
package com.quavovo.hsing.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.RoundImageView1;

import java.util.ArrayList;

public class BannerPagerAdapter2 extends PagerAdapter {

    private ArrayList<Banner> banners;

    private DisplayImageOptions displayOptions;

    public BannerPagerAdapter2(ArrayList<Banner> banners) {
        super();
        this.banners = banners;

        // loadImageSync decodes on the calling thread, so constructing the adapter waits until
        // this 360 x 120 dp placeholder, converted to pixels, is ready.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync("drawable://2131230957", new ImageSize(ScreenUtils.dipToPx(360), ScreenUtils.dipToPx(120)), HSingApplication.optionsStretched);
        BitmapDrawable drawable = new BitmapDrawable(HSingApplication.getInstance().getResources(), bitmap);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // One drawable covers the loading, empty-URI and failure states, so a page shows the same
        // placeholder while its banner URL is pending, missing or broken.
        builder.showImageOnLoading(drawable);
        builder.showImageForEmptyUri(drawable);
        builder.showImageOnFail(drawable);

        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);

        // EXACTLY with RGB_565 decodes to the target size at 2 bytes per pixel instead of 4,
        // halving the memory each cached banner takes.
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);

        displayOptions = builder.build();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // For ImageView pages, the drawable and background are cleared before removal so the
        // detached page stops holding its bitmap.
        View view = (View) object;
        view.clearAnimation();
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
            view.setBackgroundDrawable(null);
        }
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.iten_kroom_banner_pager, container, false);
        RoundImageView1 imageView = view.findViewById(R.id.riv_ads_beanner);
        imageView.setType(1);
        imageView.setBorderRadius(4);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(banners.get(position).mImage, imageView, displayOptions);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page's root view as its key, so identity comparison is
        // enough to match a page to its key.
        return arg0 == arg1;
    }
}
