/*
 * Avatar store screen that holds up to two ClosetFragment panes, one per gender, in the
 * store_fragment container, with coin and bean balances in its header. onCreate reads the target
 * uid and adds the panes it needs under fixed tags. Only on the viewer's own store does it show
 * the tab bar, which switches panes through onClick. Balances are read from AvatarManager in
 * onStart, on bus event 6725, and after the wallet page opened with request code 101 returns; in
 * that last case the profile is refreshed first. initView decodes the background bitmap, and
 * onDestroy recycles it.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.ClosetFragment;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.UserInfoManager;

public class StoreActivity extends BasicActivity implements View.OnClickListener,
        EventBus.EventSubscriber{

    /**
     * From the "extra_uid" intent extra, defaulting to 0 when absent.
     */
    private int uid;
    private AvatarUserInfo avatarUserInfo;
    private View storeTab;
    /**
     * Either pane can stay null when another user's store shows only the pane matching that user's
     * gender.
     */
    private ClosetFragment womanFragment;
    private ClosetFragment manFragment;
    private ImageView womanTab;
    private ImageView manTab;
    /**
     * Owned by this screen: decoded in initView and recycled in onDestroy after it is detached
     * from the view.
     */
    private Bitmap backgroundBitmap;
    private ImageView backgroundIv;
    private TextView coinText,beanText;
    private RelativeLayout coinLayout,beanLayout;

    private void initView() {
        backgroundBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.background_market, null);
        backgroundIv = (ImageView) findViewById(R.id.background_iv);
        backgroundIv.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));

        ImageView store_back_view = (ImageView) findViewById(R.id.store_back);
        store_back_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While backClickEnabled is false the tap does nothing; otherwise the caller
                // receives RESULT_OK before backListener runs.
                if (backClickEnabled){
                    setResult(RESULT_OK);
                    backListener.onClick(v);
                }
            }
        });
        storeTab = findViewById(R.id.store_tab);
        womanTab = (ImageView) findViewById(R.id.woman_tab);
        manTab = (ImageView) findViewById(R.id.man_tab);
        womanTab.setOnClickListener(this);
        manTab.setOnClickListener(this);
        coinLayout = (RelativeLayout) findViewById(R.id.store_coin_rl);
        coinLayout.setOnClickListener(this);
        beanLayout = (RelativeLayout) findViewById(R.id.store_bean_rl);
        beanLayout.setOnClickListener(this);
        coinText = (TextView) findViewById(R.id.avatar_coin_tv);
        beanText = (TextView) findViewById(R.id.avatar_bean_tv);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Code 101 is the request code onClick uses to open the wallet page. The fresh balance is
        // written into the cached avatar wallet before both labels are redrawn; a null profile
        // leaves the labels unchanged.
        if (requestCode == 101){
            if (coinText != null){
                UserInfoManager.getInstance().refreshMyself(new UserInfoManager.MyselfCallback() {
                    @Override
                    public void onResult(UserInfo userInfo) {
                        if (userInfo != null) {
                            AvatarUserInfo mAvatarUserInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());
                            mAvatarUserInfo.getWallet().setBalance(userInfo.balance);
                            coinText.setText(String.valueOf(mAvatarUserInfo.getWallet().getBalance()));
                            beanText.setText(String.valueOf(mAvatarUserInfo.getWallet().getBean()));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // When stateFlags holds any entries, only views whose ids are keys get through. For
        // example, a map holding only the coin layout's id makes both tab taps do nothing.
        if (!stateFlags.isEmpty() && !stateFlags.containsKey(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.store_coin_rl:
            case R.id.store_bean_rl:
                ActivityNavigator.openWalletPage(this,101);
                break;
            // Tab selection states are set first. The other pane is hidden only if it exists, and
            // commitAllowingStateLoss lets the switch commit even after the state has been saved.
            case R.id.woman_tab:
                womanTab.setSelected(true);
                manTab.setSelected(false);
                FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                if (manFragment != null) {
                    fragmentManager.hide(manFragment);
                }
                if (womanFragment == null) {
                    womanFragment = new ClosetFragment();
                }
                fragmentManager.show(womanFragment);
                fragmentManager.commitAllowingStateLoss();
                break;
            case R.id.man_tab:
                manTab.setSelected(true);
                womanTab.setSelected(false);
                FragmentTransaction fragmentManager1 = getSupportFragmentManager().beginTransaction();
                if (womanFragment != null) {
                    fragmentManager1.hide(womanFragment);
                }
                if (manFragment == null) {
                    manFragment = new ClosetFragment();
                }
                fragmentManager1.show(manFragment);
                fragmentManager1.commitAllowingStateLoss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        EventBus.getInstance().register(this, new int[]{
                6725,
        });
        uid = getIntent().getIntExtra("extra_uid", 0);
        avatarUserInfo = AvatarManager.getUserInfo(uid);
        initView();
        // True when the target uid is the logged-in user's; only then does the store show both
        // panes and the tab bar.
        boolean mineStore = uid == HSingApplication.getInstance().getUid();
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        // findFragmentByTag reuses a pane the fragment manager restored after recreation, so a
        // second copy is not added. Another user with gender 1 gets only "store_man"; any other
        // gender value besides 0 and 1 gets neither pane.
        if (mineStore || avatarUserInfo.getGender() == 0) {
            womanFragment = (ClosetFragment) getSupportFragmentManager().findFragmentByTag("store_woman");
            if (womanFragment == null) {
                womanFragment = new ClosetFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("extra_gender", 0);
                bundle.putSerializable("extra_uid", uid);
                bundle.putInt("extra_from_activity", 0);
                womanFragment.setArguments(bundle);
                fragmentManager.add(R.id.store_fragment, womanFragment, "store_woman");
            }
        }
        if (mineStore || avatarUserInfo.getGender() == 1) {
            manFragment = (ClosetFragment) getSupportFragmentManager().findFragmentByTag("store_man");
            if (manFragment == null) {
                manFragment = new ClosetFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("extra_gender", 1);
                bundle.putSerializable("extra_uid", uid);
                bundle.putInt("extra_from_activity", 0);
                manFragment.setArguments(bundle);
                fragmentManager.add(R.id.store_fragment, manFragment, "store_man");
            }
        }
        if (mineStore){
            // On the user's own store, the pane for the user's own gender is shown first; any
            // gender other than 0 selects the man pane and tab.
            if (avatarUserInfo.getGender() == 0) {
                fragmentManager.hide(manFragment);
                fragmentManager.show(womanFragment);
                womanTab.setSelected(true);
            } else {
                fragmentManager.hide(womanFragment);
                fragmentManager.show(manFragment);
                manTab.setSelected(true);
            }
            storeTab.setVisibility(View.VISIBLE);
        } else {
            storeTab.setVisibility(View.GONE);
        }
        fragmentManager.commitAllowingStateLoss();
        // Opening the store clears both "new" markers for the user's own store.
        AppPreferences.getInstance().putBoolean("key_avatar_my_store_new", false);
        AppPreferences.getInstance().putBoolean("key_avatar_my_store_new_first", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        // The drawable is detached before the bitmap is recycled, so the view never draws a
        // recycled bitmap.
        if (backgroundIv != null) {
            backgroundIv.setBackgroundDrawable(null);
        }
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the balances each time the screen becomes visible; the coinText check skips
        // this when the header views were never bound.
        if (coinText != null){
            AvatarUserInfo userInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());
            coinText.setText(String.valueOf(userInfo.getWallet().getBalance()));
            beanText.setText(String.valueOf(userInfo.getWallet().getBean()));
        }
    }

    @Override
    public void onEvent(final EventBus.EventMessage event) {
        switch (event.code) {
            // Reads the balances again from the cached avatar data of the logged-in user, not of
            // the viewed uid.
            case 6725:
                AvatarUserInfo userInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());
                coinText.setText(String.valueOf(userInfo.getWallet().getBalance()));
                beanText.setText(String.valueOf(userInfo.getWallet().getBean()));
                break;
        }
    }

}
