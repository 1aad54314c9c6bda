/*
 * Shows a list of coin products with a loading overlay and a failure view that offers a retry. The
 * host activity must implement CoinListListener, which onAttach casts it to. The host pushes
 * products in through updateProducts and receives the tapped product id or a retry request.
 */
package com.quavovo.hsing.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.CoinProductAdapter;
import com.quavovo.hsing.model.CoinProduct;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class CoinListFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private ArrayList<CoinProduct> products = new ArrayList<CoinProduct>();
	private CoinProductAdapter adapter;
	private ListView listView;
	public CoinListListener listener;
	private NoDataView2 noDataView;
	
	private LoadingDialogView loadingView;

	/**
	 * Ends loading either way. A null or empty list shows the load-fail view and keeps any
	 * products already listed, while a non-empty list replaces them. Must be called after
	 * onActivityCreated, which finds the views used here.
	 */
	public void updateProducts(ArrayList<CoinProduct> list)
	{
		noDataView.hide();
		loadingView.hide();
		loadingView.setVisibility(View.GONE);
		if (list != null && list.size() > 0)
		{
			products.clear();
			products.addAll(list);
			adapter.notifyDataSetChanged();
		}
		else
		{
			noDataView.showLoadFail();
			// Tapping the failure view asks the host to retry, if it is still attached.
			noDataView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if (listener != null)
						listener.onRetry();
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		noDataView = (NoDataView2)getView().findViewById(R.id.no_data_view);
		listView = (ListView)getView().findViewById(R.id.coin_grid_view);
		adapter = new CoinProductAdapter(getActivity(), products);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadingView = (LoadingDialogView) getView().findViewById(R.id.wallet_loading_view);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.show();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException when the activity does not implement CoinListListener.
		listener = (CoinListListener)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.wallet_coin, container, false);
	}

	@Override
	public void onDetach()
	{
		// Cleared on detach, so item taps and retries after that are ignored.
		listener = null;
		super.onDetach();
	}

	public interface CoinListListener
	{
		void onCoinSelected(String goodId);

		void onRetry();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
	{
		if (listener != null)
		{
			CoinProduct product = products.get(index);
			listener.onCoinSelected(product.mProductId);
		}
	}
	
	public void showLoading()
	{
		loadingView.setVisibility(View.VISIBLE);
		loadingView.show();
	}
}
