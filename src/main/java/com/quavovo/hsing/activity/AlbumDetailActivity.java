/*
 * Full-screen pager over a list of Photo objects passed as "photo_list", titled with the current
 * page as "n/total". Taps toggle low-profile system UI. A system UI visibility listener keeps the
 * toolbar and its divider line in step with that mode. The starting page comes from
 * "photo_position"; without it the pager opens on the first page and no title is set.
 */
package com.quavovo.hsing.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.PhotoPagerAdapter;
import com.quavovo.hsing.model.Photo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ViewPagerFixed;

import java.util.ArrayList;
import java.util.Collections;

public class AlbumDetailActivity extends BasicActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener {
    private PhotoPagerAdapter pagerAdapter;
    private ViewPagerFixed viewPager;
    private ArrayList<Photo> photos;
    private View toolBarLine;

    // Toggles low-profile mode together with the toolbar
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        // Passing View.VISIBLE, which is 0, clears every system UI flag. The toolbar is also set
        // directly here, alongside the listener that reacts to the change.
        if ((viewPager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            viewPager.setSystemUiVisibility(View.VISIBLE);
            getToolbar().setVisibility(View.VISIBLE);
        } else {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            getToolbar().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        toolBarLine = findViewById(R.id.tool_bar_line);

        // A failed cast is caught. Like a missing extra, it leaves photos null, so the screen
        // finishes.
        try {
            photos = (ArrayList<Photo>) getIntent().getSerializableExtra("photo_list");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (photos == null) {
            finish();
            return;
        }
        LinearLayout tool_bar = (LinearLayout) findViewById(R.id.tool_bar);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(),
                photos);
        viewPager = (ViewPagerFixed) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        final int pageMargin = (int) getResources().getDimension(
                R.dimen.horizontal_page_margin);
        viewPager.setPageMargin(pageMargin);
        // Keeps two pages on each side of the current one alive, so nearby swipes do not rebuild
        // their fragments.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(this);
        viewPager
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                            setToolbarVisible(false);
                            toolBarLine.setVisibility(View.GONE);
                        } else {
                            setToolbarVisible(true);
                            toolBarLine.setVisibility(View.VISIBLE);
                        }
                    }
                });
        // Starts in normal mode with no system UI flags set.
        viewPager.setSystemUiVisibility(0);

        int position = getIntent().getIntExtra("photo_position", -1);
        // -1 marks an absent extra. Only then is the list reversed for the channel check, and the
        // reversal happens before the position is applied, so the position indexes the reversed
        // order.
        if (position != -1) {
            if (ApiConfig.isGosingChannel()) {
                Collections.reverse(photos);
            }
            viewPager.setCurrentItem(position);
            // The title is one-based: position 2 in a list of 10 gives "3/10".
            ToolbarHelper.setTitleWithBackButton(getToolbar(), this, (position + 1)
                    + "/" + photos.size(), backListener);
            hideToolbarLine();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every page change updates the title the same way as at open, so the count always matches
        // the visible photo.
        ToolbarHelper.setTitleWithBackButton(getToolbar(), this, (position + 1) + "/"
                + photos.size(), backListener);
        hideToolbarLine();
    }
}
