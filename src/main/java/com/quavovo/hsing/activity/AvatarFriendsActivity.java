/*
 * Lists the friends a clothes item can be given to. initData reads the item and its origin from
 * the intent and builds the adapter; initViews attaches it; and loadFriends asks the server for
 * friends matching the item's gender and subscribes to the answer. onEvent either fills the shared
 * friends list on code 6709 or shows an empty view. onDestroy frees the background bitmap, adapter
 * and presenter and unsubscribes.
 */
package com.quavovo.hsing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.AvatarFriendsAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarFriendsItem;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.room.BillPresenter;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class AvatarFriendsActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber, BillPresenter.BillListener {
    private Bitmap backgroundBitmap;
    private ArrayList<AvatarFriendsItem> friends;
    private RecyclerView friendsRecycler;
    private ImageView backgroundImage;
    private Clothes sentClothes;
    private int openFrom;
    private AvatarFriendsAdapter friendsAdapter;
    private NoDataView2 noDataView;
    private BillPresenter presenter;
    private void initViews() {
        ((TextView)findViewById(R.id.tv_friend)).setText(ResourceManager.getInstance().getString(R.string.friend));
        ((TextView)findViewById(R.id.tip_tv)).setText(ResourceManager.getInstance().getString(R.string.give_same_sex_clothes_to_friends));
        backgroundBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_avatar_rank, null);
        backgroundImage = findViewById(R.id.friends_bg);

        backgroundImage.setBackground(new BitmapDrawable(backgroundBitmap));

        findViewById(R.id.friends_back).setOnClickListener(this);
        friendsRecycler = findViewById(R.id.friends_rv);
        friendsRecycler.setHasFixedSize(true);
        friendsRecycler.setItemAnimator(null);
        friendsRecycler.setLayoutManager(new LinearLayoutManager(this));

        // The adapter must already exist here, which is why onCreate runs initData before
        // initViews.
        friendsRecycler.setAdapter(friendsAdapter);
        noDataView = findViewById(R.id.no_data);
        noDataView.setNoDataText(R.string.no_thing_here);
    }

    private void loadFriends() {
        // sentClothes must be set from the intent, since its gender selects which friends are
        // requested; the compose screen's give button supplies it.
        AvatarApi.getInstance().getFriends(sentClothes.gender);
        EventBus.getInstance().register(this, new int[]{6709, 6708});
    }

    private void initData() {
        Intent i = getIntent();
        if (i != null) {
            sentClothes = (Clothes) i.getSerializableExtra("extra_clothes_which_sended");
            openFrom = i.getIntExtra("extra_open_from", 0);
        }
        friends = new ArrayList<>();
        // The adapter gets the same friends list that onEvent refills, plus the item and the
        // open-from value, which is 0 when the extra is absent.
        friendsAdapter = new AvatarFriendsAdapter(this, friends, sentClothes, openFrom);
        presenter = new BillPresenter(this);
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        switch (event.code) {
            case 6709:
                // A successful non-empty result replaces the list contents and hides the empty
                // view; an empty result or a failure shows the empty view instead.
                if (event.success) {
                    ArrayList<AvatarFriendsItem> getFriends = (ArrayList<AvatarFriendsItem>) event.data;
                    if (getFriends.isEmpty()) {
                        noDataView.showAvatarEmpty();
                    } else {
                        friends.clear();
                        friends.addAll(getFriends);
                        noDataView.hide();
                    }
                    friendsAdapter.notifyDataSetChanged();
                } else {
                    noDataView.showAvatarEmpty();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friends_back: {
                onBackPressed();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_friends);
        initData();
        initViews();
        loadFriends();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRecycled check and the null assignment keep a second pass from touching a bitmap
        // that is already recycled.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (friendsAdapter != null) {
            friendsAdapter.release();
            friendsAdapter = null;
        }
        if (presenter != null)
            presenter.dismiss();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * BillPresenter's loading callbacks are left empty, so this screen shows no loading indicator
     * for it.
     */
    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }
}
