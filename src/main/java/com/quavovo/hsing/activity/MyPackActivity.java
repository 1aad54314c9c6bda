/*
 * Shows the user's pack as two tabbed pages in a ViewPager: a MyPackFragment and a WebFragment
 * that loads the gift certificate page from ApiConfig. Tab clicks move the pager, and page swipes
 * move the tab highlight, so both stay in step. The toolbar's question menu item opens
 * BaseWebViewActivity on the gift certificate rule page.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.fragment.MyPackFragment;
import com.quavovo.hsing.fragment.WebFragment;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

public class MyPackActivity extends BasicActivity implements SpaceTabLayout2.OnTabClickListener ,ViewPager.OnPageChangeListener{


    private SpaceTabLayout2 tabLayout;
    private ArrayWheelAdapter tabAdapter;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;

    private void initView() {
        tabLayout = (SpaceTabLayout2) findViewById(R.id.tab_layout);
        // Tab labels, in order: gift, then gift ticket; they must match the fragment order added
        // below.
        tabAdapter = new ArrayWheelAdapter(new String[]
                {ResourceManager.getInstance().getString(R.string.gift),
                        ResourceManager.getInstance().getString(R.string.gift_ticket)}, R.dimen.line_172px);
        tabLayout.setStyle(0);
        tabLayout.setAdapter(tabAdapter);
        tabLayout.setOnTabClickListener(this);

        MyPackFragment myPackFragment = new MyPackFragment();

        WebFragment webFragment = new WebFragment();
        Bundle bundle = new Bundle();
        // The page URL is passed as the "base_webview_url" argument, the same key used for the
        // BaseWebViewActivity extra in onOptionsItemSelected.
        bundle.putString("base_webview_url", ApiConfig.giftCertificateUrl);
        webFragment.setArguments(bundle);

        fragments = new ArrayList<>();
        fragments.add(myPackFragment);
        fragments.add(webFragment);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        ReversibleFragmentPagerAdapter pagerAdapter =
                new ReversibleFragmentPagerAdapter(getSupportFragmentManager(),fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Both pages are kept alive once created, so the web page is not reloaded when switching
        // tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onTabSelected(int index) {
        // Moves the pager first and then the highlight; the pager change also reaches
        // onPageSelected, which sets the same tab.
        viewPager.setCurrentItem(index);
        tabLayout.setCurrentItem(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pack_gift);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.pack, backListener);
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_question, menu);
        // Returning true makes the inflated question menu visible.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_question) {
            Intent intent = new Intent(this, BaseWebViewActivity.class);
            intent.putExtra("base_webview_url", ApiConfig.giftCertificateRuleUrl);
            startActivity(intent);
        }

        // Returns true for every item, including ones this method does not handle.
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight on the page reached by swiping.
        tabLayout.setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
