/*
 * Shows the user's coin and bean balances above a two-page pager (charge coins, free beans) that
 * stays in step with a tab strip. onCreate creates a GooglePurchaseManager before initView and
 * showUserInfo, and that manager loads products into CoinListFragment through onProductsLoaded.
 * The manager also starts a purchase when a coin is chosen and takes billing activity and
 * permission results. onPurchaseCompleted then refreshes the balances through
 * UserInfoManager.refreshMyself. In onDestroy the listener is removed and the manager disposed.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.fragment.CoinListFragment;
import com.quavovo.hsing.fragment.WalletBeansFragment;
import com.quavovo.hsing.model.CoinProduct;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.GooglePurchaseManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

public class WalletActivity extends BasicActivity implements View.OnClickListener,
	CoinListFragment.CoinListListener, SpaceTabLayout2.OnTabClickListener, GooglePurchaseManager.PurchaseListener {

    /**
     * Shows user.balance, while beanCountText shows user.coin.
     */
    private TextView coinCountText;
    private TextView beanCountText;


    private TextView uidText;

    private ViewPager viewPager;
    private SpaceTabLayout2 tabLayout;
    private ArrayList<Fragment> fragments;
    private ArrayWheelAdapter tabAdapter;
    /**
     * Held apart from the fragment list so product updates and loading calls reach the coin page
     * directly; it is set in initView.
     */
    private CoinListFragment coinFragment;

    /**
     * Must exist before showUserInfo runs, because showUserInfo loads products through it.
     */
    private GooglePurchaseManager billingHelper;

    private void initView() {
        coinCountText = (TextView) findViewById(R.id.wallet_coin_count);
        beanCountText = (TextView) findViewById(R.id.wallet_bean_count);

        tabLayout = (SpaceTabLayout2) findViewById(R.id.wallet_space_tab);
        // Tab order matches the fragment order below: index 0 is charge coins, index 1 is free
        // beans.
        tabAdapter = new ArrayWheelAdapter(new String[]{
                ResourceManager.getInstance().getString(R.string.charge_coins), ResourceManager.getInstance().getString(R.string.get_beans_for_free)}, R.dimen.line_241px);
        tabLayout.setAdapter(tabAdapter);
        tabLayout.setOnTabClickListener(this);

        LinearLayout tipLayout = (LinearLayout) findViewById(R.id.wallet_tip_layout);

        uidText = (TextView) findViewById(R.id.wallet_uid);
        uidText.setText(ResourceManager.getInstance().getString(R.string.coin_tip_two));
        uidText.getPaint().setUnderlineText(true);
        uidText.setOnClickListener(this);

        /** language */
        TextView coinText = (TextView) findViewById(R.id.wallet_coin_text);
        coinText.setText(ResourceManager.getInstance().getString(R.string.coins_you_have));

        TextView beanText = (TextView) findViewById(R.id.wallet_bean_text);
        beanText.setText(ResourceManager.getInstance().getString(R.string.beans_you_have));

        TextView coinTipOne = (TextView) findViewById(R.id.tv_coin_tip_one);
        coinTipOne.setText(ResourceManager.getInstance().getString(R.string.coin_tip_one));

        TextView coinTipThree = (TextView) findViewById(R.id.tv_coin_tip_three);
        coinTipThree.setText(ResourceManager.getInstance().getString(R.string.coin_tip_three));

        fragments = new ArrayList<>();
        fragments.add(coinFragment = new CoinListFragment());
        fragments.add(new WalletBeansFragment());

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getSupportFragmentManager(),
                fragments));
        // The limit equals the page count (2), so both fragments stay alive while switching tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        // A swipe moves the tab highlight here, and onTabSelected moves the page, keeping the two
        // in step both ways.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(0);
    }

    /**
     * Shows the cached balances at once, then requests fresh ones and loads products; with no
     * current user it returns early, and products are not loaded.
     */
    private void showUserInfo() {
        UserInfo user = UserInfoManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        coinCountText.setText(String.valueOf(user.balance));
        beanCountText.setText(String.valueOf(user.coin));
        refreshUserInfo();
        loadInventory();
    }

    /**
     * <br>功能简述: 加载可消费商品
     */
    private void loadInventory() {
        billingHelper.loadProducts();
    }

    /**
     * The result arrives through a callback; a null user, or views not yet bound, leaves the shown
     * balances unchanged.
     */
    public void refreshUserInfo() {

        UserInfoManager.getInstance().refreshMyself(new UserInfoManager.MyselfCallback() {
            @Override
            public void onResult(UserInfo userInfo) {
                if (userInfo == null) {
                    return;
                }
                if (beanCountText == null || coinCountText == null) {
                    return;
                }
                coinCountText.setText(String.valueOf(userInfo.balance));
                beanCountText.setText(String.valueOf(userInfo.coin));
            }
        });
    }

    /**
     * Forwards the loaded products to the coin page, and is skipped if initView has not created it
     * yet.
     */
    @Override
    public void onProductsLoaded(ArrayList<CoinProduct> products) {
        if (coinFragment != null) {
            coinFragment.updateProducts(products);
        }
    }

    /**
     * The billing helper sees each result first; only results it does not handle reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("WalletActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data, this)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("WalletActivity", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Opens UserSpaceActivity with a fixed uid extra chosen by channel: 100 for the
            // special channel, 10 otherwise.
            case R.id.wallet_uid:
                Intent intent = new Intent(this, UserSpaceActivity.class);
                if (ApiConfig.isSpecialChannel()) {
                    intent.putExtra("uid", 100);
                } else {
                    intent.putExtra("uid", 10);
                }
                startActivity(intent);

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wallet);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.wallet, backListener);

        billingHelper = new GooglePurchaseManager();
        billingHelper.addListener(this);
        initView();
        showUserInfo();
    }

    /**
     * The listener is removed before dispose, so no purchase callback reaches this activity after
     * teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        billingHelper.removeListener(this);
        billingHelper.dispose();
    }

    /**
     * Only request code 1 is forwarded to the billing helper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == 1) {
            billingHelper.handlePermissionResult(requestCode, permissions, grantResults, this);
        }
    }

    /**
     * A retry from the coin page reloads products through refreshInventory.
     */
    @Override
    public void onRetry() {
        billingHelper.refreshInventory();
    }

    @Override
    public void showLoading() {
        coinFragment.showLoading();
    }

    @Override
    public void onTabSelected(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onCoinSelected(String id) {
        this.billingHelper.startPurchase(this, id);
    }

    /**
     * After a purchase the balances are fetched again rather than computed locally.
     */
    @Override
    public void onPurchaseCompleted() {
        this.refreshUserInfo();
    }
}
