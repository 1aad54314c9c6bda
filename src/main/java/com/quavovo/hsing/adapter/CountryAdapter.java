/*
 * Feeds a list of countries to a ListView-style widget, one row per country showing its name and
 * mobile code. getView reuses convertView together with a holder kept in its plain tag. It also
 * stores the row position in a keyed tag on the row layout and registers the adapter as that
 * layout's click listener. onClick reads the position back and hands it, with the view id, to the
 * ItemClickListener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;
import java.util.Locale;

public class CountryAdapter extends BaseAdapter implements View.OnClickListener{

    private ArrayList<Country> countries;
    private ItemClickListener listener;

    public CountryAdapter(Context context, ArrayList<Country> countries, ItemClickListener listener) {
        this.countries = countries;
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return countries.size();
    }

    @Override
    public Object getItem(int position)
    {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is just the position, so it does not follow a country if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CountryViewHolder holder = null;
        if (convertView == null)
        {
            // A row is inflated and its views are looked up only when there is no convertView. The
            // holder goes into the view's plain tag so later calls can skip this work.
            convertView = LayoutInflater.from(HSingApplication.getInstance()).inflate(
                    R.layout.list_item_country_code, parent, false);
            holder = new CountryViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.item_country_total_layout);
            holder.nameText = (TextView)convertView.findViewById(R.id.country_name_tv);
            holder.codeText = (TextView) convertView.findViewById(R.id.country_code_tv);
            convertView.setTag(holder);
        }
        else {
            holder = (CountryViewHolder)convertView.getTag();
        }
        Country country = countries.get(position);
        holder.layout.setOnClickListener(this);
        // The position is stored under the layout's own id as the key, which matches the keyed
        // lookup that onClick does for this view.
        holder.layout.setTag(R.id.item_country_total_layout,position);
        holder.nameText.setText(country.name);
        holder.codeText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.country_code_simple_s),country.mobileCode));
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Views other than the row layout are expected to carry the position as a plain tag. The
        // row layout uses the keyed tag set in getView.
        if(view.getId() != R.id.item_country_total_layout){
            listener.onItemClick(view.getId(),(Integer)view.getTag());
        }else {
            listener.onItemClick(view.getId(),(Integer)view.getTag(R.id.item_country_total_layout));
        }

    }

    public static class CountryViewHolder
    {
        RelativeLayout layout;
        TextView nameText;
        TextView codeText;
    }
}
