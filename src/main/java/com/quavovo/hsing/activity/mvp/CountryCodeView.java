/*
 * Delegate for the country picker. initWidget caches the list view and the load-failure view, and
 * CountryCodeActivity then sets the adapter, toggles the failure view and attaches a retry click
 * listener through the methods below.
 */
package com.quavovo.hsing.activity.mvp;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.cwj.hsing.R;
import com.kymjs.frame.view.AppDelegate;
import com.quavovo.hsing.views.NoDataView2;

public class CountryCodeView extends AppDelegate {
    /**
     * Both fields are null until initWidget runs.
     */
    private ListView listView;
    private NoDataView2 noDataView;

    @Override
    public int getRootLayoutId() {
        return R.layout.act_country_code;
    }

    @Override
    public Toolbar getToolbar() {
        return bindView(R.id.real_tool_bar);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        listView = bindView(R.id.listview);
        noDataView = bindView(R.id.load_fail_view);
    }

    /**
     * The null check allows calls before initWidget() has looked up the view.
     */
    public void hideLoadFail() {
        if (noDataView != null && noDataView.getVisibility() != View.GONE) {
            noDataView.setVisibility(View.GONE);
        }
    }

    public void showLoadFail() {
        // Only a change from non-visible to visible calls noDataView.showLoadFail, so repeated
        // calls while the view is already shown do nothing.
        if (noDataView != null && noDataView.getVisibility() != View.VISIBLE) {
            noDataView.setVisibility(View.VISIBLE);
            noDataView.showLoadFail();
        }

    }

    /**
     * There is no null check here, so initWidget() must have run first.
     */
    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setNoDataListener(View.OnClickListener l) {
        // Like setAdapter, this uses its field without a null check.
        noDataView.setOnClickListener(l);
    }
}
