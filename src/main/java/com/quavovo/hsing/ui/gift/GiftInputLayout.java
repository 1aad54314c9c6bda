/*
 * Bottom gift panel where the user picks a gift from tabbed grid pages (gift, noble and pack;
 * noble is left out when appName is "gosing") and a quantity from GiftCountPopup. The choice is
 * announced by posting EventBus event 6501. Views are wired in onFinishInflate, and setType picks
 * the quantity presets and the server requests. onResume and onPause register and unregister with
 * EventBus (code 6202, pack lists) and with GiftSender, whose callbacks fill the pages. A
 * GiftViewPage tap calls onPageItemSelected, selectGift and resetSelection in that order, and
 * onClick reads the selectedGift and countIndex they leave behind.
 */
package com.quavovo.hsing.ui.gift;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.adapter.GiftResourceManager;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.KTVGiftInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.EmptyMarker;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ViewPagerAdapter;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.DrawableCenterTextView;
import com.quavovo.hsing.views.SpaceTabLayout2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class GiftInputLayout extends RelativeLayout implements EmptyMarker, View.OnClickListener,
                                                               PopupWindow.OnDismissListener, GiftSender.GiftListener,
                                                               SpaceTabLayout2.OnTabClickListener, ViewPager.OnPageChangeListener,
                                                               EventBus.EventSubscriber {

    /**
     * Invoked when the popup's custom-amount row (tag 1) is tapped, so it must be set before a
     * global gift can reach that row.
     */
    public static interface DefineCallback {
        public void onDefine();
    }

    protected GiftViewPage giftPage;
    protected GiftViewPage packPage;
    protected GiftViewPage noblePage;

    /**
     * Ranges over 0 to 3: requestGiftData issues a different request set for each value,
     * getAmounts returns quantityPresetsC for 1 and 2 and quantityPresetsB otherwise, and 3 also
     * shrinks the pages.
     */
    private int type;
    private FriendsSongMenuGiftItem selectedGift;
    /**
     * Index into the current preset array, equal to the id of the popup row last chosen.
     */
    protected int countIndex;
    /**
     * -1 means no gift is selected; otherwise it holds the gift's index within its page's list.
     */
    protected int selectedPosition = -1;
    private boolean pkMode;
    protected DefineCallback defineCallback;

    protected DrawableCenterTextView countText;
    protected TextView sendText;
    protected TextView balanceText;
    protected TextView coinText;
    protected Context context;
    protected Activity activity;
    protected GiftCountPopup countPopup;
    protected View payLayout;
    protected Drawable downDrawable;
    protected Drawable upDrawable;
    private SpaceTabLayout2 tabLayout;
    private ArrayWheelAdapter tabAdapter;
    protected RTLSupportViewPager viewPager;

    public GiftInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    /**
     * Picks the preset array by gift kind: mId 0 uses quantityPresetsA, a global gift uses
     * quantityPresetsD (and relabels the popup with a custom row), and anything else uses
     * getAmounts. For example, type 1 with an ordinary gift and countIndex 2 gives
     * quantityPresetsC[2]. selectedGift must be non-null.
     */
    private int getGiftCount() {
        int count;
        if (selectedGift.mId == 0) {
            count = GiftSender.quantityPresetsA[countIndex];
        } else if (selectedGift.isGlobalGift()){
            countPopup.setCountsWithDefine(GiftSender.quantityPresetsD);
            count = GiftSender.quantityPresetsD[countIndex];
        } else {
            count = getAmounts()[countIndex];
        }
        return count;
      }

    private void initViews() {
        countText = (DrawableCenterTextView) findViewById(R.id.bottom_layout_gift_count_dct);
        sendText = (TextView) findViewById(R.id.bottom_layout_send_gift_tv);
        countText.setOnClickListener(this);
        sendText.setOnClickListener(this);

        // This layout is the popup's click listener, so row taps arrive in onClick with ids 0
        // upward.
        countPopup = new GiftCountPopup(getContext(), this);
        countPopup.setOnDismissListener(this);
        countPopup.setCounts(getAmounts());

        countText.setText(String.valueOf(getAmounts()[countIndex]));
        balanceText = (TextView) this.findViewById(R.id.gift_input_head_balance_tv);
        coinText = (TextView) this.findViewById(R.id.gift_input_head_coin_tv);
        // Requires a current user to be available at inflation time.
        setBalance(UserInfoManager.getInstance().getCurrentUser().balance);
        setCoin(UserInfoManager.getInstance().getCurrentUser().coin);
        payLayout = this.findViewById(R.id.gift_input_head_pay_layout);
        payLayout.setOnClickListener(this);
        payLayout.setTag(Integer.valueOf(0));
        // Tab labels must follow the page order added to mViews below; on "gosing" both lists drop
        // the noble entry so tab and page positions stay aligned.
        if (!ApiConfig.appName.equals("gosing")) {
            tabAdapter = new ArrayWheelAdapter(new String[]{HSingApplication.getAppString(R.string.gift),
                    HSingApplication.getAppString(R.string.noble_gift),HSingApplication.getAppString(R.string.pack)}, R.dimen.line_172px);
        } else {
            tabAdapter = new ArrayWheelAdapter(new String[]{HSingApplication.getAppString(R.string.gift),HSingApplication.getAppString(R.string.pack)}, R.dimen.line_172px);
        }
        tabLayout = (SpaceTabLayout2) findViewById(R.id.tab_layout);
        tabLayout.setStyle(1);
        tabLayout.setTabTextSize(ScreenUtils.dipToPx(13.33f));
        tabLayout.setTabInPadding(ScreenUtils.dipToPx(3.33f));
        tabLayout.setTabOutPadding(ScreenUtils.dipToPx(11f));
        tabLayout.setAdapter(tabAdapter);
        tabLayout.setOnTabClickListener(this);
        viewPager = (RTLSupportViewPager) findViewById(R.id.view_pager);

        ArrayList<View> mViews = new ArrayList<View>();
        giftPage = (GiftViewPage) (LayoutInflater.from(getContext()).inflate(R.layout.gift_grid_layout,
                viewPager, false));
        giftPage.setGiftInputLayout(this);

        mViews.add(giftPage);
        // noblePage is always inflated, so clearSelection, refreshPages and setPKMode can use it
        // even when it never enters the pager.
        noblePage = (GiftViewPage) (LayoutInflater.from(getContext()).inflate(R.layout.gift_grid_layout,
                viewPager, false));
        noblePage.setGiftInputLayout(this);
        
        if (!ApiConfig.appName.equals("gosing")) {
            mViews.add(noblePage);
        }

        packPage = (GiftViewPage) (LayoutInflater.from(getContext()).inflate(R.layout.gift_grid_layout,
                viewPager, false));
        
        packPage.setGiftInputLayout(this);
        packPage.setNoDataText(HSingApplication.getAppString(R.string.no_pack_gift));
        mViews.add(packPage);
        viewPager.setAdapter(new ViewPagerAdapter(mViews));
        // Keeps every page alive while swiping, so grids and highlights are not rebuilt on each
        // page change.
        viewPager.setOffscreenPageLimit(mViews.size());
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
    }

    public void onResume() {
        // Subscribes only to 6202, the pack gift list result; onPause undoes both registrations.
        EventBus.getInstance().register(this, new int[]{6202});
        GiftSender.getInstance().addListener(this);

        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showText(context, ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
        }
        // The up arrow marks the closed popup; onClick switches to the down arrow while the popup
        // is open.
        downDrawable = getResources().getDrawable(R.drawable.down_more);
        upDrawable = getResources().getDrawable(R.drawable.up_more);
        setCountDrawable(upDrawable);
    }
    
    /**
     * Posts event 6501 with the gift in payloadI and the count in payloadH. With no gift selected,
     * both payloads are null, which announces an empty selection.
     */
    public void sendGift(int count) {
        EventBus.EventMessage msg = new EventBus.EventMessage(6501);
        if (selectedGift != null) {
            msg.payloadI = selectedGift;
            msg.payloadH = count;
        } else {
            msg.payloadI = null;
            msg.payloadH = null;
        }
        EventBus.getInstance().post(msg);
    }

    /**
     * Starts the quantity over at index 0, relabels the popup for the gift kind and announces the
     * first quantity. For example, an ordinary gift with type 0 shows and posts
     * quantityPresetsB[0].
     */
    public void resetSelection() {
        countIndex = 0;
        int count;
        if (selectedGift!= null && selectedGift.mId == 0) {
            countPopup.setCounts(GiftSender.quantityPresetsA);
            count = GiftSender.quantityPresetsA[countIndex];
        } else if (selectedGift != null  && selectedGift.isGlobalGift()){
            countPopup.setCountsWithDefine(GiftSender.quantityPresetsD);
            count = GiftSender.quantityPresetsD[countIndex];
        } else {
            countPopup.setCounts(getAmounts());
            count = getAmounts()[countIndex];
        }
        if(countText != null) {
            countText.setText(String.valueOf(count));
        }
        sendGift(count);
    }

    /**
     * Dropping activity means setActivity must be called again before the count button or the
     * wallet link is used, since both pass activity on.
     */
    public void onPause() {
        EventBus.getInstance().unregister(this);
        GiftSender.getInstance().removeListener(this);
        activity = null;
    }

    /**
     * Types 0, 1 and 2 request their own gift list plus the pack (knapsack) list for the same
     * type; type 3 requests only the game list; other values request nothing. Results come back
     * through onGiftListLoaded, onGiftListUpdated and event 6202.
     */
    public void requestGiftData() {
        switch (type) {
            case 0:
                GiftSender.getInstance().requestGiftList();
                GiftSender.getInstance().requestKnapsackGift(type);
                break;
            case 1:
                GiftSender.getInstance().requestKtvGiftList(true);
                GiftSender.getInstance().requestKnapsackGift(type);
                break;
            case 2:
                GiftSender.getInstance().requestRadioGiftList(true);
                GiftSender.getInstance().requestKnapsackGift(type);
                break;
            case 3:
                GiftSender.getInstance().requestGameGiftList();
                break;
        }
    }

    public void clearSelection() {
        selectedPosition = -1;
        selectedGift = null;
        countIndex = 0;
        // With no gift selected, the label falls back to the type's default presets rather than A
        // or D.
        countText.setText(String.valueOf(getAmounts()[countIndex]));
        giftPage.setSelectedView(null, 0);
        noblePage.setSelectedView(null, 0);
        packPage.setSelectedView(null, 0);
        // Also stops any running preview of a gift resource.
        GiftResourceManager.getInstance().stopPreview();
    }

    public void refreshPages() {
        // Each page only notifies the adapter of its first grid.
        giftPage.notifyPageChanged();
        noblePage.notifyPageChanged();
        packPage.notifyPageChanged();
    }

    protected int[] getAmounts() {
        switch (type) {
            case 1:
            case 2:
                return GiftSender.quantityPresetsC;
        }

        return GiftSender.quantityPresetsB;
    }

    @Override
    public void onClick(View v) {

        int type = this.type;
        switch (v.getId()) {
            // count items of the popup use their index as view id
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (countPopup != null) {
                    countPopup.dismiss();
                }

                // The popup is already dismissed, so a tap with no gift only shows a hint.
                if (selectedGift == null) {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.please_select_gift));
                    return;
                }

                // Tag 1 comes only from setCountsWithDefine's last row and hands control to the
                // custom-amount callback instead of sending.
                if ((Integer) v.getTag() == 1) {
                    defineCallback.onDefine();
                    return;
                }

                // The count stays 1 and countIndex is left unchanged when countText is absent.
                int count = 1;
                if (countText != null) {
                    countIndex = v.getId();
                    count = getGiftCount();
                    countText.setText(String.valueOf(count));
                }
                sendGift(count);
                break;
            case R.id.bottom_layout_gift_count_dct:
                // the count can't be changed for resource gifts or for free tickets in PK mode
                if (selectedGift == null
                        || !((selectedGift.resource_idx != 0 && !selectedGift.isGlobalGift())
                        || (pkMode && selectedGift.isFreeTicket()))) {
                    // Anchors the popup to the window's bottom corner, END normally and START on
                    // the gosing channel, 70 dp in from the side. The vertical offset is half of
                    // 50 dp plus the navigation bar, e.g. (150 px + 48 px) / 2 = 99 px.
                    int dimen = ScreenUtils.dipToPx(70f);
                    boolean isRTL = ApiConfig.isGosingChannel();
                    int mRtlGravity = isRTL ?  Gravity.START : Gravity.END;
                    countPopup.showAtLocation(activity.getWindow().getDecorView(), mRtlGravity | Gravity.BOTTOM, dimen,
                            (ScreenUtils.dipToPx(50f) + ScreenUtils.getNavigationBarHeight(context))/2);
                    // onDismiss puts the up arrow back when the popup closes.
                    setCountDrawable(downDrawable);
                }

                break;
            case R.id.gift_input_head_pay_layout:
                ActivityNavigator.openWallet(activity);
                // The wallet tap is reported to analytics only for type 0.
                if (type == 0) {
                    Analytics.reportTypedEvent("work_beancout_topay", "");
                }
                break;
        }
    }

    @Override
    public void onDismiss() {
        setCountDrawable(upDrawable);
    }

    @Override
    public void onGiftSent(int ret, JSONObject data, int type, int totalAmount, int amount) {

    }

    @Override
    public void onGiftPop(int ret, String nick, int type, int highLevel) {

    }

    @Override
    public void onKtvGiftSent(String userId, KTVGiftInfo spreadInfo) {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so all lookups and wiring happen here rather
        // than in the constructor.
        initViews();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab strip in step with swipes; onTabSelected drives the pager the other way.
        tabLayout.setCurrentItem(position);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBalance(int n) {
        balanceText.setText(String.valueOf(n));
    }

    public void setCoin(int n) {
        coinText.setText(String.valueOf(n));
    }

    /**
     * Bounds must be set because the compound drawable setters use the drawable's existing bounds,
     * here 10 by 5 dp. From API 17, the relative variant puts the arrow at the end side under
     * right-to-left layouts too.
     */
    protected void setCountDrawable(Drawable drawable) {
        if(countText != null) {
            drawable.setBounds(0, 0, ScreenUtils.dipToPx(getContext(), 10f),
                    ScreenUtils.dipToPx(getContext(), 5f));
            if (Build.VERSION.SDK_INT >= 17) {
                countText.setCompoundDrawablesRelative(null,null,drawable,null);

            } else {
                countText.setCompoundDrawables(null, null, drawable, null);
            }
        }
    }
    
    public void setDefineCallback(DefineCallback callback) {
        defineCallback = callback;
    }

    /**
     * Besides relabelling the send button as vote or give, this is read by onClick, which blocks
     * the count popup for free tickets in PK mode.
     */
    public void setPKMode(boolean pkMode) {
        this.pkMode = pkMode;
        if(pkMode){
            sendText.setText(ResourceManager.getInstance().getString(R.string.vote));
        }else{
            sendText.setText(ResourceManager.getInstance().getString(R.string.give));
        }
        giftPage.setPKMode(pkMode);
        noblePage.setPKMode(pkMode);
        packPage.setPKMode(pkMode);
    }

    /**
     * Type 3 switches pages to 4 items each, but only at the next setGifts, and sets a fixed panel
     * height. That needs layout params, i.e. the view must already sit in a parent layout.
     */
    public void setType(int type) {
        this.type = type;
        if (this.type == 3) {
            giftPage.setPageSize(4);
            noblePage.setPageSize(4);
            packPage.setPageSize(4);
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            layoutParams.height = ScreenUtils.dipToPx(199.33f);
            this.setLayoutParams(layoutParams);
        }
        countPopup.setCounts(getAmounts());
    }
    

    public void updateBalance(int coin, int balance) {
        // Ignored until both head labels exist.
        if (coinText != null && balanceText != null) {
            setCoin(coin);
            setBalance(balance);
        }
    }
    @Override
    public void onGiftListLoaded(ArrayList<FriendsSongMenuGiftItem> gifts, ArrayList<FriendsSongMenuGiftItem> nobleGifts, int type) {
        // GiftSender reports lists for every type, so lists for another type are skipped; only the
        // gift and noble pages are filled here.
        if (this.type != type) return;
        giftPage.setGifts(gifts, type);
        noblePage.setGifts(nobleGifts, type);
    }
    /**
     * Tapping the selected position again toggles it off: with 5 selected, selecting 5 again
     * leaves -1 and null.
     */
    public void selectGift(int position, FriendsSongMenuGiftItem gift) {
        if(position == selectedPosition) {
            selectedPosition = -1;
            selectedGift = null;
        } else {
            selectedPosition = position;
            selectedGift = gift;
        }
    }

    public void refreshPackPage() {
        packPage.refresh();
    }
    /**
     * Only one page at a time keeps a highlighted item; the other two are cleared with a null
     * view.
     */
    public void onPageItemSelected(GiftViewPage page, AdapterView<?> parent, int position) {
        if (page == giftPage) {
            giftPage.setSelectedView(parent, position);
            noblePage.setSelectedView(null, 0);
            packPage.setSelectedView(null, 0);
        } else if (page == noblePage) {
            noblePage.setSelectedView(parent, position);
            giftPage.setSelectedView(null, 0);
            packPage.setSelectedView(null, 0);
        } else if (page == packPage){
            packPage.setSelectedView(parent, position);
            giftPage.setSelectedView(null, 0);
            noblePage.setSelectedView(null, 0);
        }
    }
    @Override
    public void onGiftListUpdated(ArrayList<FriendsSongMenuGiftItem> gifts, ArrayList<FriendsSongMenuGiftItem> nobleGifts, int type) {
        if (this.type != type) return;
        giftPage.setGifts(gifts, type);
        noblePage.setGifts(nobleGifts, type);
    }

    @Override
    public void onTabSelected(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        switch (msg.code) {
            case 6202:
                // payloadH carries the type the pack list was requested for; data holds the list
                // only when success is set.
                if ((int) msg.payloadH != type) return;
                if(msg.success){
                    @SuppressWarnings("unchecked")
                    ArrayList<FriendsSongMenuGiftItem> gifts = (ArrayList<FriendsSongMenuGiftItem>) msg.data;
                    packPage.setGifts(gifts, (int) msg.payloadH);
                }
                break;
        }
    }



}
