/*
 * Shows three rank pages, fashion, rare and flower, in a ViewPager with a matching row of tabs. A
 * tab click restyles all three tabs, highlighting the clicked one, and moves the pager to its
 * page. A swipe reaches onPageSelected, which clicks the matching tab in code, so both paths share
 * one block of styling code. onCreate builds the explain dialog before initViews, and onDestroy
 * recycles the decoded background bitmap.
 */
package com.quavovo.hsing.activity;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.dialog.SilkBagExplainDialog;
import com.quavovo.hsing.fragment.AvatarRankFragment;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;

public class AvatarRankActivity extends BasicActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ImageView backButton;
    private ImageView backgroundImage;
    private ImageView explainButton;
    private ViewPager viewPager;
    private RankPagerAdapter pagerAdapter;
    private Bitmap backgroundBitmap;
    private TextView fashionTab;
    private TextView rareTab;
    private TextView flowerTab;
    /**
     * Created once in onCreate and reused; the explain button shows it only when it is not already
     * showing.
     */
    private SilkBagExplainDialog explainDialog;
    private void initViews() {
        ((TextView)findViewById(R.id.tv_avatar_rank)).setText(ResourceManager.getInstance().getString(R.string.avatar_rank));
        ((TextView)findViewById(R.id.avatar_rank_fashion)).setText(ResourceManager.getInstance().getString(R.string.fashion_rank));
        ((TextView)findViewById(R.id.avatar_rank_rare)).setText(ResourceManager.getInstance().getString(R.string.rare_rank));
        ((TextView)findViewById(R.id.avatar_rank_flower)).setText(ResourceManager.getInstance().getString(R.string.flower_rank));
        backButton = findViewById(R.id.avatar_rank_back);
        backButton.setOnClickListener(backListener);
        explainButton = findViewById(R.id.avatar_rank_explain);
        explainButton.setOnClickListener(this);
        backgroundBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_avatar_rank, null);
        backgroundImage = findViewById(R.id.avatar_rank_bg);
        backgroundImage.setBackground(new BitmapDrawable(backgroundBitmap));
        fashionTab = findViewById(R.id.avatar_rank_fashion);
        rareTab = findViewById(R.id.avatar_rank_rare);
        flowerTab = findViewById(R.id.avatar_rank_flower);
        fashionTab.setOnClickListener(this);
        rareTab.setOnClickListener(this);
        flowerTab.setOnClickListener(this);
        pagerAdapter = new RankPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.avatar_rank_vp);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 is above the two neighbours any page can have, so all three rank fragments
        // stay created while swiping.
        viewPager.setOffscreenPageLimit(3);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each tab case makes the clicked tab bold and orange on the selected background and
            // the other two gray and normal on the unselected one, then moves to its page index:
            // fashion 0, rare 1, flower 2. These are the same indices the pager adapter gives its
            // fragments.
            case R.id.avatar_rank_fashion: {
                fashionTab.setTextColor(getResources().getColor(R.color.avatar_orange));
                fashionTab.setTypeface(null, Typeface.BOLD);
                fashionTab.setBackgroundResource(R.drawable.bg_avatar_rank_select);
                rareTab.setTextColor(getResources().getColor(R.color.gray));
                rareTab.setTypeface(null, Typeface.NORMAL);
                rareTab.setBackgroundResource(R.drawable.bg_avatar_rank_unselect);
                flowerTab.setTextColor(getResources().getColor(R.color.gray));
                flowerTab.setTypeface(null, Typeface.NORMAL);
                flowerTab.setBackgroundResource(R.drawable.bg_avatar_rank_unselect);
                // Moving to a new page triggers onPageSelected, which clicks this same tab again;
                // that second click restyles it and asks for the page already shown, which
                // ViewPager does not select again, so the chain ends there.
                viewPager.setCurrentItem(0, true);
                break;
            }
            case R.id.avatar_rank_rare: {
                rareTab.setTextColor(getResources().getColor(R.color.avatar_orange));
                rareTab.setTypeface(null, Typeface.BOLD);
                rareTab.setBackgroundResource(R.drawable.bg_avatar_rank_select);
                fashionTab.setTextColor(getResources().getColor(R.color.gray));
                fashionTab.setTypeface(null, Typeface.NORMAL);
                fashionTab.setBackgroundResource(R.drawable.bg_avatar_rank_unselect);
                flowerTab.setTextColor(getResources().getColor(R.color.gray));
                flowerTab.setTypeface(null, Typeface.NORMAL);
                flowerTab.setBackgroundResource(R.drawable.bg_avatar_rank_unselect);
                viewPager.setCurrentItem(1, true);
                break;
            }
            case R.id.avatar_rank_flower: {
                flowerTab.setTextColor(getResources().getColor(R.color.avatar_orange));
                flowerTab.setTypeface(null, Typeface.BOLD);
                flowerTab.setBackgroundResource(R.drawable.bg_avatar_rank_select);
                fashionTab.setTextColor(getResources().getColor(R.color.gray));
                fashionTab.setTypeface(null, Typeface.NORMAL);
                fashionTab.setBackgroundResource(R.drawable.bg_avatar_rank_unselect);
                rareTab.setTextColor(getResources().getColor(R.color.gray));
                rareTab.setTypeface(null, Typeface.NORMAL);
                rareTab.setBackgroundResource(R.drawable.bg_avatar_rank_unselect);
                viewPager.setCurrentItem(2, true);
                break;
            }
            case R.id.avatar_rank_explain: {
                if (!explainDialog.isShowing())
                    explainDialog.show();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_rank);
        // Built before initViews attaches the explain button's listener, so the click handler
        // always finds it set.
        explainDialog = new SilkBagExplainDialog(this, R.string.rank_explain, R.string.rank_explain2);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycled after super.onDestroy, and set to null so it is never recycled twice.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions 0 to 2 map to the fashion, rare and flower tabs; performClick runs onClick, so
        // swiping and tapping go through the same styling. Any other position is ignored.
        if (position == 0) {
            fashionTab.performClick();
        } else if (position == 1) {
            rareTab.performClick();
        } else if (position == 2) {
            flowerTab.performClick();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * All three fragments are built up front in the constructor, and getItem returns those same
     * instances. Each fragment gets its index as "extar_type", so page 0 is fashion, 1 is rare and
     * 2 is flower, matching the tab order in onClick.
     */
    class RankPagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<Fragment> fragments;

        public RankPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                AvatarRankFragment rankFragment = new AvatarRankFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("extar_type", i);
                rankFragment.setArguments(bundle);
                fragments.add(rankFragment);
            }
        }
        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
