/*
 * Hosts the downloaded-songs list. onCreate sets the layout, titles the toolbar with the
 * downloaded string and a back listener, and then places a single DownloadedFragment into the
 * fragment container. The pager, click and base-class hook methods are left empty, so all of the
 * screen's own behaviour lives in that fragment.
 */
package com.quavovo.hsing.ui.recorded;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.SearchSongActionBarActivity;
import com.quavovo.hsing.fragment.DownloadedFragment;
import com.quavovo.hsing.utils.ToolbarHelper;

public class DownloadedActivity extends SearchSongActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.downloaded, backListener);
        initFragment();
    }

    private void initFragment() {
        // The fragment is added with replace rather than add. When onCreate runs again after the
        // activity is recreated, a fresh fragment swaps into the container instead of stacking on
        // top of the one that was restored.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        DownloadedFragment tabSongFragment = new DownloadedFragment();
        fragmentTransaction.replace(R.id.fl_fragment_downloaded_songs, tabSongFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void isActivityAlive() {

    }

    @Override
    protected void unregisterLogoutReceiver() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
