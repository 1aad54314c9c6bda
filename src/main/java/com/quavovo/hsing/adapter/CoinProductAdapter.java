/*
 * Binds a list of coin products to grid cells that show each product's name and price. Inflated
 * cells are reused through a view holder kept in the view's tag, and getCount treats a null
 * product list as empty.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.CoinProduct;

import java.util.ArrayList;

public class CoinProductAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<CoinProduct> products;

	public CoinProductAdapter(Context context, ArrayList<CoinProduct> products) {
		super();
		inflater = LayoutInflater.from(context);
		this.products = products;
	}

	@Override
	public int getCount() {
		return products != null ? products.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CoinProductViewHolder viewholder = null;
		if (convertView == null) {
			// The inflater is created once in the constructor from the supplied context and reused
			// for every new cell.
			convertView = inflater.inflate(R.layout.wallet_coin_include_grid, parent, false);
			viewholder = new CoinProductViewHolder();
			viewholder.nameView = (TextView) convertView.findViewById(R.id.coin_product_name);
			viewholder.priceView = (TextView) convertView.findViewById(R.id.coin_product_price);
			convertView.setTag(viewholder);
		} else {
			viewholder = (CoinProductViewHolder) convertView.getTag();
		}
		// Binding runs for both new and recycled cells, so both texts are overwritten and no value
		// from an earlier position survives.
		CoinProduct product = products.get(position);
		viewholder.nameView.setText(product.mProductName);
		viewholder.priceView.setText(product.mProductPrice);
		return convertView;
	}

	class CoinProductViewHolder {
		TextView nameView;

		TextView priceView;
	}
}
