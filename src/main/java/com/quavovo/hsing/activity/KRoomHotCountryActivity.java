/*
 * Shows a two-column grid of hot countries for the room type read from "extra_type" (default 0).
 * onCreate registers for event 6130, builds the grid and adapter, then asks KRoomManager for the
 * countries. The reply arrives as 6130 and refills the shared countries list in place; replies
 * tagged with another room type are ignored.
 */
package com.quavovo.hsing.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.HotCountryAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.HotCountry;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LoadingTextView;

import java.util.ArrayList;

public class KRoomHotCountryActivity extends BasicActivity implements EventBus.EventSubscriber {

    /**
     * This list is handed to the adapter, so it is cleared and refilled rather than reassigned.
     */
    private ArrayList<HotCountry> countries;
    private HotCountryAdapter countryAdapter;
    private LoadingTextView loadingView;
    private int roomType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kroom_hot_country);
        ToolbarHelper.setTitleWithBackButton(getToolbar(), this,
                HSingApplication.getStringById(R.string.countries), backListener);

        roomType = getIntent().getIntExtra("extra_type", 0);

        int eventCodes[] = new int[]{
                6130,
        };

        EventBus.getInstance().register(this, eventCodes);

        initView();
        registerLogoutReceiver();
    }

    private void initView() {
        loadingView = findViewById(R.id.loading_view);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        // Positions 0 and 1 form the first row and get no top gap; later rows get 9dp. Even
        // positions, the left column, get a 5dp left inset. Example: position 4 gets top 9dp and
        // left 5dp; position 3 gets top 9dp and left 0.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                          RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                final int position = parent.getChildAdapterPosition(view);

                if (position > 1) {
                    outRect.top = ScreenUtils.dipToPx(9);
                }

                if (position % 2 == 0) {
                    outRect.left = ScreenUtils.dipToPx(5);
                }
            }
        });

        countries = new ArrayList<>();
        countryAdapter = new HotCountryAdapter(countries, roomType);
        countryAdapter.setHasMore(false);
        countryAdapter.setFooterEnabled(true);
        recyclerView.setAdapter(countryAdapter);
    }

    /**
     * The loading view stays up until a matching 6130 arrives; initView must run first to set
     * loadingView.
     */
    private void registerLogoutReceiver() {
        loadingView.show();
        KRoomManager.getInstance().requestHotCountries(roomType);
    }

    @Override
    public void onEvent(EventBus.EventMessage eventMessage) {
        switch (eventMessage.code) {
            case 6130:
                // The tag is compared as an int with roomType, so replies for other types neither
                // hide the loader nor fill the grid. On failure only the loader hides, and the
                // grid keeps its contents.
                if (roomType == (int)eventMessage.tag) {
                    loadingView.hide();
                    if (eventMessage.success) {
                        ArrayList<HotCountry> list = (ArrayList<HotCountry>) eventMessage.data;
                        countries.clear();
                        countries.addAll(list);
                        countryAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }
}
