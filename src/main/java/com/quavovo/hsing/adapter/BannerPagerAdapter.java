/*
 * Supplies a ViewPager with one page per banner, each page an inflated rounded image view whose
 * picture is loaded asynchronously from the banner's image URL. Display options are built once and
 * shared by every instance. A placeholder decoded synchronously from a drawable URI is shown while
 * loading, for an empty URI and on failure, and images are cached in memory and on disk. Pages are
 * built in instantiateItem, added to the container and returned as their own key, which
 * isViewFromObject compares by identity and destroyItem removes.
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
import com.quavovo.hsing.views.RoundImageView1;

import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter {
    /**
     * Static so the first adapter constructed builds the options and every later instance reuses
     * them.
     */
    private static DisplayImageOptions displayOptions;
    private ArrayList<Banner> banners;

    public BannerPagerAdapter(ArrayList<Banner> banners) {
        this.banners = banners;
        if (displayOptions == null) {
            // Blocks the calling thread while it decodes the placeholder at 360x120; this only
            // happens on the first construction.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                    "drawable://2131230957", new ImageSize(360, 120), HSingApplication.optionsStretched);
            BitmapDrawable drawable = new BitmapDrawable(HSingApplication.getInstance().getResources(), bitmap);

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(drawable);
            builder.showImageForEmptyUri(drawable);
            builder.showImageOnFail(drawable);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.imageScaleType(ImageScaleType.EXACTLY);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            displayOptions = builder.build();
        }
    }

    /**
     * Inflates with attachToRoot false because instantiateItem adds the view itself; the banner at
     * position supplies the image URL.
     */
    private View createPageView(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(HSingApplication.getInstance());
        View convertView = inflater.inflate(R.layout.iten_banner_pager, container, false);
        RoundImageView1 imageView = (RoundImageView1) convertView.findViewById(R.id.riv_ads_beanner);
        imageView.setType(1);
        imageView.setBorderRadius(4.0f);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(banners.get(position).mImage, imageView, displayOptions);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Stops any animation on the page before it leaves the container.
        view.clearAnimation();
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createPageView(container, position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View paramView, Object paramObject) {
        // This works because instantiateItem returns the page view itself as the key object.
        return paramView == paramObject;
    }
}
