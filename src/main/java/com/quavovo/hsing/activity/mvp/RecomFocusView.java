/*
 * Delegate for the recommended-follow screen. initWidget caches the list, loading view, no-data
 * view and start button, and sets the button text. RecomFocusAct then drives these views through
 * the show and hide methods and the three setters.
 */
package com.quavovo.hsing.activity.mvp;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cwj.hsing.R;
import com.kymjs.frame.view.AppDelegate;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;

public class RecomFocusView extends AppDelegate {
    /**
     * All four fields stay null until initWidget runs, and no method here checks them for null.
     */
    private ListView listView;
    private LoadingDialogView loadingView;
    private NoDataView2 noDataView;
    private TextView startButton;

    @Override
    public int getRootLayoutId() {
        return R.layout.act_recom_focus;
    }

    @Override
    public Toolbar getToolbar() {
        return bindView(R.id.real_tool_bar);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        listView = bindView(R.id.listview);
        loadingView = bindView(R.id.loading_view);
        noDataView = bindView(R.id.no_data_view);
        startButton = bindView(R.id.start_main_tv);
        startButton.setText(ResourceManager.getInstance().getString(R.string.start_main));
    }

    public void hideNoData() {
        // The show and hide methods pass straight to the custom views with no visibility check
        // first, so every repeated call reaches the view.
        noDataView.hide();
    }

    public void hideLoading() {
        loadingView.hide();
    }

    public void showLoading() {
        loadingView.show();
    }

    public void showLoadFail() {
        // The no-data view decides how to display the failure, and nothing here changes its
        // visibility first.
        noDataView.showLoadFail();
    }

    /**
     * The setters rely on fields assigned in initWidget(), so initWidget() must run before them.
     */
    public void setStartListener(View.OnClickListener l) {
        startButton.setOnClickListener(l);
    }

    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setNoDataListener(View.OnClickListener l) {
        noDataView.setOnClickListener(l);
    }
}
