/*
 * Country picker. bindEvenListener registers with CountryManager and calls loadCountries, which
 * first asks for a cached list. onCountriesLoaded shows that cache if it has entries, then
 * requests a fresh list whenever the device is online. onCountriesFetched replaces the shown list
 * with that result. Both callbacks refill the same list the adapter was built on, so only
 * notifyDataSetChanged is needed. Tapping a row returns the chosen Country with result code 2.
 */
package com.quavovo.hsing.activity.mvp;

import android.content.Intent;
import android.view.View;

import com.cwj.hsing.R;
import com.kymjs.frame.presenter.ActivityPresenter;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.CountryAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.CountryManager.CountryListener;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class CountryCodeAct extends ActivityPresenter<CountryCodeView> implements View.OnClickListener,
        ItemClickListener,CountryListener {

    /**
     * countryAdapter holds this same list, so the list is cleared and refilled in place rather
     * than replaced.
     */
    private ArrayList<Country> countries;
    private CountryAdapter countryAdapter;
    /**
     * Holds the flag from the cache callback. When it is true, onCountriesFetched keeps the
     * current rows on failure instead of showing the failure view.
     */
    private boolean loaded;
    /**
     * Read from extra_allow_privacy and defaults to true. When it is false, removeZeroMobileCode
     * drops an entry each time the list is filled.
     */
    private boolean allowPrivacy;

    /**
     * Scans from the end and removes at most one entry, the last one whose mobileCode is 0. With
     * codes [1, 0, 44, 0], only index 3 goes, leaving [1, 0, 44]. Does nothing when allowPrivacy
     * is true.
     */
    private void removeZeroMobileCode() {
        if (!allowPrivacy) {
            int index = -1;
            for (int i = countries.size() - 1; i >= 0; i--) {
                Country country = countries.get(i);
                if (country.mobileCode == 0) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                countries.remove(index);
            }
        }
    }

    @Override
    protected void E() {
    }

    @Override
    protected void F() {
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.select_country_zone,
                backClickListener);
        viewDelegate.setOnClickListener(this, R.id.load_fail_view);
        viewDelegate.setNoDataListener(this);
        // Must be set before any country callback arrives, since removeZeroMobileCode checks it on
        // every fill.
        allowPrivacy = getIntent().getBooleanExtra("extra_allow_privacy", true);
        countries = new ArrayList<>();
        countryAdapter = new CountryAdapter(this, countries, this);
        viewDelegate.setAdapter(countryAdapter);
        // Paired with removeListener in onDestroy.
        CountryManager.getInstance().addListener(this);

        // Runs last, after the list, adapter and listener exist, because the callbacks write into
        // countries and notify countryAdapter.
        loadCountries();
    }

    @Override
    protected Class<CountryCodeView> getDelegateClass() {
        return CountryCodeView.class;
    }

    public void loadCountries() {
        if (NetworkMonitor.isNetworkConnected()) {
            // The dialog stays up until onCountriesLoaded dismisses it.
            LoadingDialog2.show(this, R.string.loading);
            CountryManager.getInstance()
                    .loadCountriesFromCache(17);
        } else {
            viewDelegate.showLoadFail();
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        }
    }

    @Override
    public void onItemClick(int layoutId, int position) {
        Country country = countries.get(position);
        switch (layoutId) {
            case R.id.item_country_total_layout:
                Intent intent = getIntent();
                intent.putExtra("country", country);
                // The caller receives the Country under the key "country" with result code 2. The
                // activity's own launch intent is reused as the result intent.
                setResult(2, intent);
                finish();
                break;
        }
    }

    @Override
    public void onCountriesLoaded(boolean loaded, ArrayList<Country> countries, int what) {
        LoadingDialog2.dismiss();
        viewDelegate.hideLoadFail();
        // Stored even when the cached list is empty, so a true flag with no entries still
        // suppresses the failure view in onCountriesFetched.
        this.loaded = loaded;
        boolean showDialog = true;
        // Example: a cached list of 200 countries replaces the shown list and no dialog appears. A
        // null or empty cache leaves the list unchanged and shows the loading dialog again while
        // the network request runs.
        if (loaded && countries != null && countries.size() > 0) {
            this.countries.clear();
            this.countries.addAll(countries);
            removeZeroMobileCode();
            countryAdapter.notifyDataSetChanged();
            showDialog = false;
        }

        if (showDialog) {
            LoadingDialog2.show(this, R.string.loading, true);
        }

        // The network request follows every cache callback, so cached rows appear first and the
        // fetched list then overwrites them.
        if (NetworkMonitor.isNetworkConnected()) {
            CountryManager.getInstance()
                    .requestCountryList(17);
        } else {
            viewDelegate.showLoadFail();
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        }
    }

    @Override
    public void onCountriesFetched(boolean success, ArrayList<Country> countries, int what) {
        LoadingDialog2.dismiss();
        // On success, the fetched list replaces the shown one and passes through the same
        // zero-code filter.
        if (success) {
            this.countries.clear();
            this.countries.addAll(countries);
            removeZeroMobileCode();
            countryAdapter.notifyDataSetChanged();

        } else if (!loaded) {
            // 如果加载失败，且没有使用列表缓存，则显示失败
            viewDelegate.showLoadFail();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retries the whole cache-then-network sequence.
            case R.id.no_data_root_layout:
                loadCountries();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the listener added in bindEvenListener.
        CountryManager.getInstance().removeListener(this);
    }
}
