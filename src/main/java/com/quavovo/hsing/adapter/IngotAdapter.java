/*
 * Lists GameGold packages as rows pairing a gold amount with its coin price, and reports a tapped
 * row to an AnchorSelectListener. The adapter registers itself as each row's click listener and
 * stores the bound GameGold in the row's tag, so onClick can hand the selected package straight to
 * the listener without a position lookup.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.AnchorSelectListener;
import com.quavovo.hsing.model.GameGold;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;
import java.util.Locale;

public class IngotAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private Context context;
    private ArrayList<GameGold> golds;
    private AnchorSelectListener ingotClickListener;

    public IngotAdapter(Context context, ArrayList<GameGold> golds, AnchorSelectListener ingotClickListener) {
        this.context = context;
        this.golds = golds;
        this.ingotClickListener = ingotClickListener;
    }

    @Override
    public int getItemCount() {
        // The size is read live from the list passed in, so the list must not be null and changes
        // to it need a notify call to show.
        return golds.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GameGold ingot = golds.get(position);
        IngotViewHolder ingotViewHolder = (IngotViewHolder) holder;
        if (ingot != null) {
            ingotViewHolder.ingotText.setText(String.valueOf(ingot.mGold));
            // d_coin is a format resource filled with the coin price; Locale.US keeps the digits
            // Western whatever the device locale.
            ingotViewHolder.coinText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.d_coin), ingot.mCoin));
            ingotViewHolder.ingotRow.setOnClickListener(this);
            // The tag carries the GameGold object itself, which onClick casts back.
            ingotViewHolder.ingotRow.setTag(ingot);

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ingot_rl:
                // Passes the row id, a fixed 0 and the chosen package; only rows inflated from
                // list_item_ingot have this id.
                ingotClickListener.onAnchorSelect(view.getId(), 0, (GameGold) view.getTag());

                break;
            default:
                break;

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_ingot, parent, false);
        return new IngotViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView never hands a holder from one
        // position to another and creates a fresh row per position.
        return position;
    }

    class IngotViewHolder extends RecyclerView.ViewHolder {
        TextView ingotText, coinText;
        RelativeLayout ingotRow;

        public IngotViewHolder(View itemView) {
            super(itemView);
            ingotText = (TextView) itemView.findViewById(R.id.ingot_tv);
            ingotRow = (RelativeLayout) itemView.findViewById(R.id.ingot_rl);
            coinText = (TextView) itemView.findViewById(R.id.coin_tv);
        }
    }
}
