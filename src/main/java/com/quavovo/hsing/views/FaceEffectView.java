/*
 * Shows two horizontal filter strips, free and VIP, and reports a tapped filter's name with a VIP
 * flag to a FilterSelectListener. Inflation triggers initView, which inflates layout_face_effect
 * into this view and creates both lists. It then builds the adapters in setupViews, fills the
 * lists in loadFilters and only then attaches click listeners. The selected name lives in
 * selectedFilter; refreshSelection marks the matching item in both lists and notifies both
 * adapters. selectFilter sets the listener and falls back to the first free filter when a VIP-only
 * filter is chosen outside VIP mode.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.FilterAdapter;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;
import java.util.List;

public class FaceEffectView extends LinearLayout {
    private RecyclerView        freeFilterView;
    private RecyclerView        vipFilterView;
    private List<FilterItem>    freeFilters;
    private List<FilterItem>    vipFilters;
    private FilterAdapter       freeFilterAdapter;
    private FilterAdapter       vipFilterAdapter;
    /**
     * Set only by selectFilter; until then, taps in either strip are ignored.
     */
    FilterSelectListener        filterSelectListener;
    /**
     * Compared by equals against item names; it starts empty, which matches no loaded item.
     */
    private String              selectedFilter = "";
    private boolean             vipMode;

    public FaceEffectView(Context context) {
        super(context);
    }

    public FaceEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindListeners() {
        freeFilterAdapter.setListener(new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object obj) {
                if (null == filterSelectListener) {
                    return;
                }
                FilterItem item = (FilterItem) obj;
                // Free filters always report true as the second argument, whatever vipMode is.
                filterSelectListener.onFilterSelected(item.name, true);
            }
        });

        vipFilterAdapter.setListener(new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object obj) {
                if (null == filterSelectListener) {
                    return;
                }
                FilterItem item = (FilterItem) obj;
                // VIP filters report the current vipMode, so the receiver can tell a VIP filter
                // chosen outside VIP mode.
                filterSelectListener.onFilterSelected(item.name, vipMode);
            }
        });
    }

    public void setCameraType(int cameraType) {
    }

    /**
     * One strip entry: name is the key matched against selectedFilter and passed to the listener,
     * the two resource ids give the icon and label, and refreshSelection rewrites selected.
     */
    public static class FilterItem {
        private String  name;
        private int     iconRes;
        private int     textRes;
        private boolean selected;

        public String getName() {
            return name;
        }

        public int getTextRes() {
            return textRes;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setTextRes(int textRes) {
            this.textRes = textRes;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }
    }

    /**
     * Exact, case-sensitive match on name, and every item in both lists is rewritten. With the
     * names loaded here each one is unique, so at most one item ends up selected; a name in
     * neither list clears them all.
     */
    private void refreshSelection() {
        for (int i = 0; i < freeFilters.size(); i++) {
            if (freeFilters.get(i).name.equals(selectedFilter))
                freeFilters.get(i).setSelected(true);
            else freeFilters.get(i).setSelected(false);
        }
        freeFilterAdapter.notifyDataSetChanged();

        for (int i = 0; i < vipFilters.size(); i++) {
            if (vipFilters.get(i).name.equals(selectedFilter))
                vipFilters.get(i).setSelected(true);
            else vipFilters.get(i).setSelected(false);
        }
        vipFilterAdapter.notifyDataSetChanged();
    }

    public void setupViews() {
        TextView vipEffect = (TextView)findViewById(R.id.vip_effect_tv);
        vipEffect.setText(ResourceManager.getInstance().getString(R.string.vip_effect));

        findViewById(R.id.total_llayout);


        freeFilterView = (RecyclerView)findViewById(R.id.ll_free_filter);
        vipFilterView = (RecyclerView)findViewById(R.id.ll_vip_filter);

        // Adapters are created only on the first call. Later calls, such as from setVipMode, only
        // look up the views again and reset the VIP label, keeping the existing adapters bound to
        // the same lists.
        if (null == freeFilterAdapter && null == vipFilterAdapter) {
            freeFilterAdapter = new FilterAdapter(getContext(),freeFilters);
            vipFilterAdapter = new FilterAdapter(getContext(), vipFilters);
            freeFilterView.setAdapter(freeFilterAdapter);
            freeFilterView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            vipFilterView.setAdapter(vipFilterAdapter);
            vipFilterView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView(getContext());
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_face_effect, this);
        // The lists are created before setupViews because the adapters are built around these same
        // list objects; loadFilters then fills them in place and notifies.
        if (null == freeFilters && null == vipFilters) {
            freeFilters = new ArrayList<>();
            vipFilters = new ArrayList<>();
        }
        setupViews();
        loadFilters();
        // Listeners are attached last because bindListeners needs both adapters, which setupViews
        // creates.
        bindListeners();
    }

    /**
     * Appends six free and six VIP items with fixed names. The lists are not cleared first, so
     * each further call adds another set. The names are the values exchanged with the listener and
     * with setSelectedFilter.
     */
    public void loadFilters() {
        FilterItem filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_normal);
        filterItem.setName("none");
        filterItem.setTextRes(R.string.not_filter);
        freeFilters.add(filterItem);
        
        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_naturalwhitening);
        filterItem.setName("NaturalWhitening");
        filterItem.setTextRes(R.string.natural_whitening_filter);
        freeFilters.add(filterItem);

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_warmsunshine);
        filterItem.setName("WarmSunshine");
        filterItem.setTextRes(R.string.warm_sunshine_filter);
        freeFilters.add(filterItem);

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_freshbeauty);
        filterItem.setName("FreshBeauty");
        filterItem.setTextRes(R.string.fresh_beauty_filter);
        freeFilters.add(filterItem);

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_pinklady);
        filterItem.setName("PinkLady");
        filterItem.setTextRes(R.string.pinklady_filter);
        freeFilters.add(filterItem);

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_beautifulwhite);
        filterItem.setName("BeautifulWhite");
        filterItem.setTextRes(R.string.beautifulwhite_filter);
        freeFilters.add(filterItem);

        freeFilterAdapter.notifyDataSetChanged();

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_nature);
        filterItem.setName("Nature");
        filterItem.setTextRes(R.string.nature_filter);
        vipFilters.add(filterItem);

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_blusher);
        filterItem.setName("Blusher");
        filterItem.setTextRes(R.string.blusher_filter);
        vipFilters.add(filterItem);

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_ruddy);
        filterItem.setName("Ruddy");
        filterItem.setTextRes(R.string.ruddy_filter);
        vipFilters.add(filterItem);

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_sugar);
        filterItem.setName("Sugar");
        filterItem.setTextRes(R.string.sugar_filter);
        vipFilters.add(filterItem);

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_powder);
        filterItem.setName("Powder");
        filterItem.setTextRes(R.string.powder_filter);
        vipFilters.add(filterItem);

        filterItem = new FilterItem();
        filterItem.setIconRes(R.drawable.filter_whitening);
        filterItem.setName("Whitening");
        filterItem.setTextRes(R.string.whitening_filter);
        vipFilters.add(filterItem);

        vipFilterAdapter.notifyDataSetChanged();
    }

    public void setSelectedFilter(String selectedFilter) {
        // Repeating the current name skips the refresh and the adapter notifications.
        if (this.selectedFilter.equals(selectedFilter)) return;

        this.selectedFilter = selectedFilter;
        refreshSelection();
    }

    /**
     * Unlike setSelectedFilter, this always refreshes and replaces the listener and the mode.
     */
    public void selectFilter(boolean isVip, String filterName, FilterSelectListener filterSelectListener) {
        this.selectedFilter = filterName;
        this.filterSelectListener = filterSelectListener;
        this.vipMode = isVip;
        refreshSelection();
        // Outside VIP mode, a VIP-only name makes the listener be told to switch to the first free
        // filter, "none", flagged true, while the highlight set above still follows filterName.
        // E.g. isVip false with "Sugar" marks Sugar and reports ("none", true).
        if (!vipMode && (selectedFilter.equals("Nature") || selectedFilter.equals("Blusher") || selectedFilter.equals("Ruddy") || selectedFilter.equals("Sugar") || selectedFilter.equals("Powder") || selectedFilter.equals("Whitening"))) {
            filterSelectListener.onFilterSelected(freeFilters.get(0).getName(), true);
        }
    }

    public void setVipMode(boolean vipMode) {
        this.vipMode = vipMode;
        // Re-running setupViews refreshes the VIP label text; the adapters stay as first created.
        setupViews();
    }

    public interface FilterSelectListener {
        /**
         * isVipModel is true for any free filter and for the fallback from selectFilter, and
         * equals the current VIP mode for a VIP filter.
         */
        void onFilterSelected(String filterName, boolean isVipModel);
    }
}
