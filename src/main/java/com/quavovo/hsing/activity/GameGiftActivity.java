/*
 * Shows the game-room gifts a user received. onCreate adds a MyGiftFragment set to game mode,
 * subscribes to event 7022 and requests the stats, and onEvent hands each successful reply to the
 * fragment. The subscription is registered before the first request is sent, so a reply cannot
 * arrive before the screen listens, and onDestroy removes it.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.MyGiftFragment;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SpyApiClient;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

/**
 * Gifts a user received in game rooms (extra request_gifts_uid, the current user by default):
 * one MyGiftFragment in game mode filled from GetUserGiftStats (event 7022).
 */
public class GameGiftActivity extends BasicActivity implements EventBus.EventSubscriber {

    private MyGiftFragment giftFragment;
    private int giftUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.receive_gifts, backListener);
        // Without the extra, the signed-in user's own uid is used.
        giftUid = getIntent().getIntExtra("request_gifts_uid", HSingApplication.getInstance().getUid());
        giftFragment = new MyGiftFragment();
        // Game mode is set before the fragment is added.
        giftFragment.setGameGift(true);
        getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, giftFragment, "MyGiftFragment").commitAllowingStateLoss();
        EventBus.getInstance().register(this, new int[]{7022});
        // Sends the first request for the gift list.
        isActivityAlive();
    }

    /**
     * Requests the gift list; MyGiftFragment calls it again for a retry.
     */
    public void isActivityAlive() {
        // When offline, only a toast is shown and nothing is requested, so the list stays as it
        // was until the fragment asks again.
        if (NetworkMonitor.isNetworkConnected()) {
            SpyApiClient.getInstance().requestGiftStats(giftUid);
        } else {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onEvent(EventBus.EventMessage event) {
        // Other event codes, failed replies and replies arriving while the screen is finishing are
        // ignored.
        if (event.code != 7022 || !event.success || isFinishing()) {
            return;
        }
        ArrayList<FriendsSongMenuGiftItem> gifts = new ArrayList<FriendsSongMenuGiftItem>();
        // The payload arrives as an untyped list, and each item is cast to
        // FriendsSongMenuGiftItem, so an item of another type would throw a ClassCastException
        // here.
        for (Object item : (ArrayList<Object>) event.data) {
            gifts.add((FriendsSongMenuGiftItem) item);
        }
        giftFragment.updateGifts(gifts);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops later 7022 replies from reaching this destroyed screen and its
        // fragment.
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }
}
