/*
 * Base for a paged panel: a ViewPager that shows a list of GridView pages, with a row of dot
 * indicators below it. A subclass fills pages and pageCount, calls initViews after inflation to
 * find the pager and the dot layout by id and attach the adapter, then calls rebuildPointers or
 * refresh to create one dot per page. When the user selects a page, onPageSelected stores its
 * index and re-highlights the dots.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class BaseViewPage extends RelativeLayout implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {
    protected RTLSupportViewPager pager;
    /**
     * Index of the shown page; the dot with the same index is the highlighted one.
     */
    public int currentPage = 0;
    /**
     * Sets how many dots rebuildPointers creates, while the adapter's count comes from
     * pages.size(), so the subclass must keep the two in step.
     */
    protected int pageCount = 0;
    protected LinearLayout pointerLayout;
    protected ArrayList<GridView> pages;
    protected int selectedDotRes = R.drawable.login_dot_select;
    protected int normalDotRes = R.drawable.login_dot_nor;

    public BaseViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseViewPage(Context context) {
        super(context);
    }
    
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Gives the selected drawable to the dot whose index equals currentPage and the normal
	 * drawable to every other dot.
	 */
	private void updatePointers() {
	    int i = 0;
        int count = pointerLayout.getChildCount();
        while (i < count) {
            ImageView pointer = (ImageView)pointerLayout.getChildAt(i);
            if (i == currentPage) {
                pointer.setBackgroundResource(selectedDotRes);
            } else {
                pointer.setBackgroundResource(normalDotRes);
            }
            i++;
        }
    }

	/**
	 * Nothing is redrawn here; the new drawables appear at the next updatePointers.
	 */
	protected void setDotResources(int selectedRes, int normalRes) {
        selectedDotRes = selectedRes;
        normalDotRes = normalRes;
    }

	public void refresh() {
        // Jumps back to the first page and removes a lone dot from the layout entirely.
        rebuildPointers(false, true);
    }

	@Override
	public void onPageSelected(int arg0) {
		this.currentPage = arg0;
        updatePointers();
	}

	 /**
	  * Needs a layout that contains both ids, and pages must be set before the adapter first asks
	  * for its count.
	  */
	 protected void initViews() {
        pager = (RTLSupportViewPager) findViewById(R.id.chat_bottombar_page);
        pointerLayout = (LinearLayout)findViewById(R.id.chat_bottombar_pointer_layout);
        pager.setOnPageChangeListener(this);
        pager.setAdapter(new PageAdapter());
        pager.setCurrentItem(0);
    }
	/**
	 * remain keeps the current page instead of going back to page 0. gone decides whether the only
	 * dot of a one-page panel is GONE (takes no space) or INVISIBLE (keeps its space).
	 */
	public void rebuildPointers(boolean remain, boolean gone) {
        pager.getAdapter().notifyDataSetChanged();
        if (!remain) {
            pager.setCurrentItem(0);
        }
        pointerLayout.setVisibility(View.VISIBLE);
        pointerLayout.removeAllViews();
        int i = 0;
        while (i < pageCount) {
            ImageView pointer = new ImageView(getContext());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            // From API 17 on, start and end margins are used so the 8 dp spacing follows
            // right-to-left layouts.
            if (Build.VERSION.SDK_INT >= 17) 
            {
            	p.setMarginStart(ScreenUtils.dipToPx(8));
                p.setMarginEnd(ScreenUtils.dipToPx(8));
            }
            else
            {
            	p.leftMargin = ScreenUtils.dipToPx(8);
                p.rightMargin = ScreenUtils.dipToPx(8);
            }
            pointer.setLayoutParams(p);
            pointerLayout.addView(pointer);
            if (pageCount == 1) {
                pointer.setVisibility(gone ? View.GONE : View.INVISIBLE);
            }
            i++;
        }
        updatePointers();
    }

    /**
     * Serves the GridViews in pages directly as the pager's page views.
     */
    private final class PageAdapter extends PagerAdapter {
        public PageAdapter() {
        }

        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager)arg0).removeView((View)arg2);
        }

        public int getCount() {
            return pages.size();
        }

        public Object instantiateItem(View arg0, int arg1) {
            // pages are shown in reverse order in this mode
            if(ApiConfig.isGosingChannel()){
                // Example: with 3 pages, position 0 shows pages[2] and position 2 shows pages[0].
                arg1 = getCount() - 1 - arg1;
            }
            ((ViewPager)arg0).addView(pages.get(arg1), 0);
            return pages.get(arg1);
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-create every page on each
            // notifyDataSetChanged, so changes to pages show up.
            return POSITION_NONE;
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page object is the view itself, as instantiateItem returns it.
            return arg0 == arg1;
        }
    }
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}


}
