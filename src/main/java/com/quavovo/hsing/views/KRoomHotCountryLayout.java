/*
 * Shows up to four hot countries in a two-column grid, with a link to the full country list.
 * initViews runs from onFinishInflate and creates the adapter over a list that this layout keeps,
 * so setType and setHotCountries can be called only after inflation. setHotCountries refills that
 * shared list and notifies the adapter, and clicking the more link opens KRoomHotCountryActivity
 * with the current type.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.KRoomHotCountryActivity;
import com.quavovo.hsing.adapter.HotCountryAdapter;
import com.quavovo.hsing.model.HotCountry;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class KRoomHotCountryLayout extends RelativeLayout implements View.OnClickListener{
    private HotCountryAdapter adapter;
    private ArrayList<HotCountry> hotCountries;
    /**
     * Country type passed to the adapter and to the full-list activity; it is 0 until setType is
     * called.
     */
    private int type;

    public KRoomHotCountryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private void initViews() {
        TextView hotTv = (TextView) findViewById(R.id.country_tv);
        hotTv.setText(HSingApplication.getResString(R.string.countries));
        TextView moreTv = (TextView) findViewById(R.id.more_tv);
        moreTv.setText(HSingApplication.getResString(R.string.all));
        moreTv.setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){

            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(rect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // position / 2 == 0 holds only for positions 0 and 1, so only the first row gets a
                // 9 dp bottom gap; even positions form the left column and get a 5 dp left inset.
                if (position / 2 == 0) {
                    rect.bottom = ScreenUtils.dipToPx(9);
                }
                if (position % 2 == 0) {
                    rect.left = ScreenUtils.dipToPx(5);
                }
            }
        });
        hotCountries = new ArrayList<>();
        // The adapter keeps this list, so later changes go through hotCountries followed by a
        // notify call.
        adapter = new HotCountryAdapter(hotCountries, type);
        adapter.setHasMore(false);
        adapter.setFooterEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.more_tv) {
            // Started from the application context, with the type passed under extra_type.
            Intent i = new Intent(HSingApplication.getInstance(), KRoomHotCountryActivity.class);
            i.putExtra("extra_type", type);
            ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), i);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    public void setType(int type) {
        this.type = type;
        adapter.setCountryType(type);
    }

    public void setHotCountries(ArrayList<HotCountry> countries) {
        if (countries != null) {
            hotCountries.clear();
            // A null list is ignored; otherwise at most four entries are kept, so 7 countries show
            // the first 4.
            if (countries.size() < 5) {
                hotCountries.addAll(countries);
            } else {
                hotCountries.addAll(countries.subList(0, 4));
            }
            adapter.notifyDataSetChanged();
        }
    }
}
